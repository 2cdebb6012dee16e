// Stand-in for the host framework's certificate utilities: splits PEM bundles into one temporary file per certificate.
package com.me.ems.onpremise.security.certificate.api.core.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertificateUtils {
    private static final Pattern PEM = Pattern.compile("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", Pattern.DOTALL);

    public static List<Path> splitMultipleCertificatesInEachFileToCertificateFileList(List<Path> files) throws Exception {
        List<Path> certificates = new ArrayList<>();
        for (Path file : files) {
            Matcher matcher = PEM.matcher(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII));
            while (matcher.find()) {
                Path part = Files.createTempFile("certificate", ".crt");
                Files.write(part, (matcher.group() + "\n").getBytes(StandardCharsets.US_ASCII));
                certificates.add(part);
            }
        }
        return certificates;
    }
}
