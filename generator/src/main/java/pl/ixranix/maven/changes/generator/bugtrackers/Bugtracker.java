/*
 * Declares the contract a bug tracker client meets: list a project's released and unreleased
 * versions, and list the actions done or still open in one version. Credentials go with every
 * call. DATE_PATTERN and DATE_FORMATTER are shared by implementations to print and parse
 * day-precision dates, such as four-digit year, month and day joined by dashes.
 */
package pl.ixranix.maven.changes.generator.bugtrackers;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.ixranix.maven.changes.generator.model.Action;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Release;

public interface Bugtracker {

     static final String DATE_PATTERN = "yyyy-MM-dd";
     static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(DATE_PATTERN);

    /**
     * Return list of released and unreleased versions of given project
     */
     List<Release> releases(ObjectFactory objectFactory, String login, String password, String projectName) throws Exception;

    /**
     * Return list of completed actions
     */
     List<Action> doneActions(ObjectFactory objectFactory, String login, String password, String projectName, String version) throws Exception;

    /**
     * Return list of incompleted actions
     */
     List<Action> undoneActions(ObjectFactory objectFactory, String login, String password, String projectName, String version) throws Exception;

}
