/*
 * Serialises a list of releases into a formatted UTF-8 XML changes document with JAXB. Callers
 * take the ObjectFactory from getObjectFactory to build their Release objects and then call write.
 * write wraps the releases in a Document with a factory-made Properties element and a Body,
 * creates missing parent directories and overwrites the target file.
 */
package pl.ixranix.maven.changes.generator;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import pl.ixranix.maven.changes.generator.model.Body;
import pl.ixranix.maven.changes.generator.model.Document;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Properties;
import pl.ixranix.maven.changes.generator.model.Release;

public final class ChangesDocumentBuilder {
    private ObjectFactory objectFactory = new ObjectFactory();

    public void write(List<Release> releases, File changesXmlPath) throws IOException, JAXBException {
        Document changesDocument = objectFactory.createDocument();
        changesDocument.setProperties(createProperties());
        changesDocument.setBody(createBody(releases));
        // The default target directory may not exist yet, and the write below fails without it.
        Files.createParentDirs(changesXmlPath);
        // Replaces any existing content of the file.
        Files.write(marshall(changesDocument), changesXmlPath, Charsets.UTF_8);
    }

    private Properties createProperties() {
        return objectFactory.createProperties();
    }

    private Body createBody(List<Release> releases) {
        Body body = objectFactory.createBody();
        // Releases go into the body in the given order, so the caller's sorting is the order they
        // take in the XML.
        body.getReleases().addAll(releases);
        return body;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * Marshals to a string first, so the file is written only after marshalling has succeeded.
     */
    private String marshall(Document changesDocument) throws JAXBException {
        JAXBContext context = jaxbContext();
        Marshaller marshaller = context.createMarshaller();
        StringWriter writer = new StringWriter();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(changesDocument, writer);
        return writer.toString();
    }

    private JAXBContext jaxbContext() throws JAXBException {
        // Creates a new context bound to Document on every marshal call.
        return JAXBContext.newInstance(Document.class);
    }
}
