// Stand-in for the host framework's server-certificate import: stores the uploaded certificate and key where SSLCertificateUtil reads them and tells both certificate handlers.
package com.me.devicemanagement.onpremise.start.host;

import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.onpremise.server.certificate.ServerSSLCertificateChangeEvent;
import com.me.devicemanagement.onpremise.server.certificate.ServerSSLCertificateHandler;
import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;
import com.me.ems.onpremise.security.certificate.api.core.handlers.ImportSSLCertificateHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@javax.ws.rs.Path("host/serverCertificate")
public class ServerCertificateResource {

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importCertificate(@Context HttpServletRequest request) throws Exception {
        Part cert = request.getPart("serverCert"), key = request.getPart("certKeyFile");
        if (cert == null || key == null) {
            return Response.status(400).entity(Map.of("error", "serverCert and certKeyFile are required")).build();
        }
        if (!ServerSSLCertificateHandler.getInstance().canUploadCertificate(new ServerSSLCertificateChangeEvent())
                || !ImportSSLCertificateHandler.getInstance().canUploadCertificate(new ImportSSLCertificateChangeEvent())) {
            return Response.status(409).entity(Map.of("error", "A listener refused the certificate")).build();
        }
        SSLCertificateUtil util = SSLCertificateUtil.getInstance();
        store(cert, Path.of(util.getServerCertificateFilePath()));
        store(key, Path.of(util.getServerPrivateKeyFilePath()));
        ServerSSLCertificateHandler.getInstance().certificateChanged();
        ImportSSLCertificateHandler.getInstance().certificateChanged();
        return Response.ok(Map.of("status", "success")).build();
    }

    private static void store(Part part, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
