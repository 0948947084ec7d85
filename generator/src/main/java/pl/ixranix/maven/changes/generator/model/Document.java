/*
 * Root element named document, holding a properties child and a body child, set through the two
 * setters. JAXB binds the fields directly because the access type is FIELD.
 */
package pl.ixranix.maven.changes.generator.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

    @XmlElement(required = true)
    protected Properties properties;
    @XmlElement(required = true)
    protected Body body;

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setBody(Body body) {
        this.body = body;
    }
}
