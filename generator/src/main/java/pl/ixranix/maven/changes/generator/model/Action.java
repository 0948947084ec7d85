/*
 * Action element bound field by field: content becomes the element's text and the other fields
 * become attributes, with dueTo written as due-to. JAXB reads and writes the fields directly, so
 * the getters and setters play no part in binding. Each with-method sets one field and returns the
 * same object, so calls chain when an action is built. A field left null gives no attribute.
 */
package pl.ixranix.maven.changes.generator.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class Action {

    @XmlValue
    protected String content;
    @XmlAttribute
    protected String dev;
    @XmlAttribute(name = "due-to")
    protected String dueTo;
    @XmlAttribute
    protected String issue;
    @XmlAttribute
    protected String type;
    @XmlAttribute
    protected String date;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public Action withDev(String dev) {
        this.dev = dev;
        return this;
    }

    public Action withDueTo(String dueTo) {
        this.dueTo = dueTo;
        return this;
    }

    public Action withIssue(String issue) {
        this.issue = issue;
        return this;
    }

    public Action withType(String type) {
        this.type = type;
        return this;
    }

    public Action withDate(String date) {
        this.date = date;
        return this;
    }

    public Action withContent(String content) {
        this.content = content;
        return this;
    }
}
