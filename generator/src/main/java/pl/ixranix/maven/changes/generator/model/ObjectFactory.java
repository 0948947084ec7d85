/*
 * Registry that JAXB consults when it builds a context for this package. It gives one factory
 * method per model class, and each call returns a new, empty instance.
 */
package pl.ixranix.maven.changes.generator.model;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public Document createDocument() {
        return new Document();
    }

    public Properties createProperties() {
        return new Properties();
    }

    public Body createBody() {
        return new Body();
    }

    public Release createRelease() {
        return new Release();
    }

    public Action createAction() {
        return new Action();
    }
}
