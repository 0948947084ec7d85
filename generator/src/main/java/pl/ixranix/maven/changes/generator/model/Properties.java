package pl.ixranix.maven.changes.generator.model;

/**
 * The document's properties, written as an empty element.
 */
public class Properties {
}
