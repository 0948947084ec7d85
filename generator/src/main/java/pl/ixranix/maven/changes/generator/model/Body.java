/*
 * Holds the releases, each written as a release child in list order. The getter returns the live
 * list, so callers add releases to it.
 */
package pl.ixranix.maven.changes.generator.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Body {

    @XmlElement(name = "release")
    protected List<Release> releases = new ArrayList<>();

    public List<Release> getReleases() {
        return releases;
    }
}
