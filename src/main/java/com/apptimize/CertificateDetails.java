/*
 * Map of an X.509 certificate's subject and issuer distinguished names, in the text form that
 * getName returns.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertificateDetails extends HashMap<String, String> {
    CertificateDetails(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
    }
}
