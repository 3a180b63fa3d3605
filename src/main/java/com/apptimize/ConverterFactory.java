/*
 * toSource asks the provider for the URI of the ViewType's drawable and returns it as text;
 * toTarget parses the text as a URI, fetches that drawable and wraps it with
 * ViewType.fromDrawable.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

// image URI strings to and from the drawables a DrawableProvider serves
public class ConverterFactory implements Converter<String, ViewType> {
    private final DrawableProvider provider;

    private ConverterFactory(DrawableProvider provider) {
        this.provider = provider;
    }

    public static ConverterFactory create(DrawableProvider provider) {
        return new ConverterFactory(provider);
    }

    @Override
    public String toSource(ViewType value) {
        URI uri = provider.getUri(value.drawable);
        // A drawable for which the provider has no URI becomes null rather than an error.
        return uri == null ? null : uri.toString();
    }

    @Override
    public ViewType toTarget(String value) throws JSONException {
        try {
            return ViewType.fromDrawable(provider.getDrawable(new URI(value)));
        } catch (URISyntaxException e) {
            // A malformed URI string is rethrown as JSONException with the same message, the only
            // checked exception the interface allows; the original cause is not attached.
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<ViewType> getTargetClass() {
        return ViewType.class;
    }
}
