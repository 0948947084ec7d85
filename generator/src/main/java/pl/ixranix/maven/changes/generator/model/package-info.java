/**
 * JAXB classes of the Maven changes document, as maven-changes-plugin reads it.
 */
@XmlSchema(namespace = "http://maven.apache.org/changes/1.0.0", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.ixranix.maven.changes.generator.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
