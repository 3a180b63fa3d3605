/*
 * One matches overload per record type, from a whole experiment set down to single actions,
 * groups, variants, styles and events.
 */
package com.apptimize;

interface ProjectSettings {
    boolean matches(ActionFactory experimentSet);

    boolean matches(Action action);

    boolean matches(Group group);

    boolean matches(ExperimentConfig experiment);

    boolean matches(ExperimentRecord variant);

    boolean matches(StyleRecord style);

    boolean matches(EventDefinition event);

    boolean matches(ConfigVariantRecord variant);
}
