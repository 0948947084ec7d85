package pl.ixranix.maven.changes.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import mantis.MantisServer;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the goals as Maven would, against the Mantis stand-in serving stubs/mantis/sample-project.xml.
 */
public class GoalsTest {

    private static final String NS = "http://maven.apache.org/changes/1.0.0";
    /**
     * Maps a Mantis category to a changes action type; the data's cleanup issue 13 shows up as
     * remove in the expected summaries.
     */
    private static final Map<String, String> ISSUE_TYPES = ImmutableMap.of("feature", "add", "bug", "fix", "cleanup", "remove", "change", "update");
    /**
     * Shared by every test: started in startMantis and stopped in stopMantis.
     */
    private static MantisServer mantis;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startMantis() throws Exception {
        // Port 0 lets the server take a free port, which configure and report read back through
        // port(). The relative path resolves against the working directory, so the tests must run
        // from the generator module.
        mantis = new MantisServer(new File("../stubs/mantis/sample-project.xml"), 0);
    }

    @AfterClass
    public static void stopMantis() {
        mantis.stop();
    }

    @Test
    public void createChangelogWritesFixedIssuesNewestReleaseFirst() throws Exception {
        // 2.0 has no fixed issue, obsolete 1.5 is left out, and 2.1.x loses its date.
        assertEquals("2.1.x: 15 update | 1.10 2026-05-20: 13 remove | 1.9 2026-02-10: 12 fix, 11 add",
                summary(write(configure(new CreateChangelogMojo(), "all"))));
    }

    @Test
    public void createRoadmapWritesOpenIssuesOldestReleaseFirst() throws Exception {
        // Open issues are grouped by target version, oldest release first, so here only 2.0
        // carries actions.
        assertEquals("1.9 2026-02-10: | 1.10 2026-05-20: | 2.0 2026-09-01: 17 fix, 16 add | 2.1.x 2026-12-01:",
                summary(write(configure(new CreateRoadmapMojo(), "all"))));
    }

    @Test
    public void createReportWritesRequestedMilestonesNewestFirst() throws Exception {
        // Milestones may be split by commas, spaces or both. 3.0 is expected as an empty, undated
        // release, listed first.
        assertEquals("3.0: | 2.0 2026-09-01: | 1.9 2026-02-10: 12 fix, 11 add", summary(write(report("1.9, 2.0 3.0"))));
    }

    @Test
    public void milestoneListKeepsOnlyTheNamedReleases() throws Exception {
        // The empty entry between the two commas and the name unknown add no release; only 1.10
        // and 2.0 remain, oldest first.
        assertEquals("1.10 2026-05-20: | 2.0 2026-09-01: 17 fix, 16 add",
                summary(write(configure(new CreateRoadmapMojo(), "1.10, 2.0,,unknown"))));
    }

    @Test
    public void notesTagsAndHandlerShapeTheAction() throws Exception {
        Document changes = write(report("1.9 1.10"));
        // The newer of the two CT_MESSAGE notes gives the text and its last-modified date.
        Element resolved = action(changes, "12");
        // The expected text keeps its leading space.
        assertEquals(" Empty input gives an empty report", resolved.getTextContent());
        assertEquals("2026-02-06", resolved.getAttribute("date"));
        assertEquals("bob", resolved.getAttribute("dev"));
        Element tagged = action(changes, "11");
        // The issue's two tags are joined with a comma and a space into due-to.
        assertEquals("acme, big corp", tagged.getAttribute("due-to"));
        assertEquals("2026-02-01", tagged.getAttribute("date"));
        // Issue 13 has no handler, so its action gets no dev attribute.
        assertFalse(action(changes, "13").hasAttribute("dev"));
    }

    @Test
    public void unmappedIssueTypeOutsideTheKnownTypesFailsTheGoal() {
        CreateChangelogMojo mojo = configure(new CreateChangelogMojo(), "all");
        // This map lacks cleanup, the category of issue 13, so the goal must fail rather than skip
        // that issue.
        mojo.setIssueTypes(ImmutableMap.of("feature", "add", "bug", "fix", "change", "update"));
        assertThrows(MojoFailureException.class, mojo::execute);
    }

    @Test
    public void unknownBugtruckerFailsTheGoal() {
        CreateRoadmapMojo mojo = configure(new CreateRoadmapMojo(), "all");
        mojo.setBugtrucker("jira");
        // The failure message names the bugtracker that could not be matched.
        assertEquals("Bugtrucker client not found for jira", assertThrows(MojoFailureException.class, mojo::execute).getMessage());
    }

    @Test
    public void unknownProjectGivesAnEmptyBody() throws Exception {
        CreateRoadmapMojo mojo = configure(new CreateRoadmapMojo(), "all");
        mojo.setProjectId("unknown");
        // With no matching project no release is written, so the summary is the empty string.
        assertEquals("", summary(write(mojo)));
    }

    /**
     * Generic so each caller gets back the concrete mojo type and can call further setters before
     * execute.
     */
    private <M extends AbstractReportMojo> M configure(M mojo, String milestones) {
        mojo.setProjectId("sample");
        mojo.setMilestones(milestones);
        mojo.setBugtrucker("mantis");
        mojo.setBugtruckerUrl("http://localhost:" + mantis.port());
        mojo.setIssueTypes(ISSUE_TYPES);
        mojo.setChangesXmlPath(changesXml());
        return mojo;
    }

    private CreateReportMojo report(String milestones) {
        CreateReportMojo mojo = new CreateReportMojo();
        mojo.setProjectId("sample");
        mojo.setMilestones(milestones);
        // Unlike configure, this sets the bugtracker name capitalised.
        mojo.setBugtrucker("Mantis");
        mojo.setBugtruckerUrl("http://localhost:" + mantis.port());
        mojo.setIssueTypes(ISSUE_TYPES);
        mojo.setChangesXmlPath(changesXml());
        return mojo;
    }

    private File changesXml() {
        // The generated subfolder is not created here, so each goal has to create it before
        // writing the file.
        return new File(folder.getRoot(), "generated/changes.xml");
    }

    private Document write(Mojo mojo) throws Exception {
        mojo.execute();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the parsed elements carry no namespace URI, so the
        // getElementsByTagNameNS lookups on NS would find nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(changesXml());
    }

    /** Each release as "version date: issue type, ...", joined with " | ". */
    private static String summary(Document changes) {
        StringBuilder summary = new StringBuilder();
        NodeList releases = changes.getElementsByTagNameNS(NS, "release");
        for (int r = 0; r < releases.getLength(); r++) {
            Element release = (Element) releases.item(r);
            // The date is appended only when the attribute is present, so an undated release reads
            // as "2.1.x:".
            summary.append(r > 0 ? " | " : "").append(release.getAttribute("version"))
                    .append(release.hasAttribute("date") ? " " + release.getAttribute("date") : "").append(":");
            NodeList actions = release.getElementsByTagNameNS(NS, "action");
            for (int a = 0; a < actions.getLength(); a++) {
                Element action = (Element) actions.item(a);
                // Actions follow the colon in document order, separated by commas, for example
                // "1.9 2026-02-10: 12 fix, 11 add".
                summary.append(a > 0 ? "," : "").append(" ").append(action.getAttribute("issue")).append(" ").append(action.getAttribute("type"));
            }
        }
        return summary.toString();
    }

    private static Element action(Document changes, String issue) {
        NodeList actions = changes.getElementsByTagNameNS(NS, "action");
        for (int a = 0; a < actions.getLength(); a++) {
            if (issue.equals(((Element) actions.item(a)).getAttribute("issue"))) {
                return (Element) actions.item(a);
            }
        }
        // An AssertionError fails the calling test and names the missing issue.
        throw new AssertionError("No action for issue " + issue);
    }
}
