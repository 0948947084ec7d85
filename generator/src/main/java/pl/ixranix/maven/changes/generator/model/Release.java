/*
 * Release element: its actions become repeated action children in list order, and version, date
 * and description become attributes, each left out while null. getActions returns the live list,
 * so callers append actions in place. setDate and withDate both set the date; withDate also
 * returns this so the with-methods chain.
 */
package pl.ixranix.maven.changes.generator.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Release {

    @XmlElement(name = "action")
    protected List<Action> actions = new ArrayList<>();
    @XmlAttribute(required = true)
    protected String version;
    @XmlAttribute
    protected String date;
    @XmlAttribute
    protected String description;

    public List<Action> getActions() {
        return actions;
    }

    public String getVersion() {
        return version;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Release withVersion(String version) {
        this.version = version;
        return this;
    }

    public Release withDate(String date) {
        this.date = date;
        return this;
    }

    public Release withDescription(String description) {
        this.description = description;
        return this;
    }
}
