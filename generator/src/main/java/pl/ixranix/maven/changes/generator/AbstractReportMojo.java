/*
 * Builds a changes XML document from a bugtracker's releases and their issues, as a Maven goal
 * whose subclasses decide which actions are fetched and how releases are filtered, transformed and
 * ordered. execute creates a ChangesDocumentBuilder, passes its ObjectFactory into projectReleases
 * and writes the returned list to changesXmlPath. projectReleases resolves the bugtracker from its
 * configured name and URL, keeps the releases named by milestones, loads each release's actions
 * through the abstract actions hook and remaps their types via issueTypes. It then applies the
 * subclass filter, transform and ordering. Failures in these steps are rethrown as
 * MojoFailureException carrying only the original message.
 */
package pl.ixranix.maven.changes.generator;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

import pl.ixranix.common.i18n.AlphanumComparator;
import pl.ixranix.maven.changes.generator.bugtrackers.Bugtracker;
import pl.ixranix.maven.changes.generator.bugtrackers.BugtrackerFactory;
import pl.ixranix.maven.changes.generator.model.Action;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Release;

abstract class AbstractReportMojo extends AbstractMojo {
    protected static final String ALL_MILESTONES = "all";
    /**
     * Splits on each single comma or whitespace character, so "1.0, 1.1" yields "1.0", "" and
     * "1.1"; the empty pieces are dropped later in bugtrackReleases.
     */
    protected static final Splitter MILESTONE_SPLITTER = Splitter.on(Pattern.compile(",|\\s"));
    /**
     * After remapping, every action type must be one of these four values, or the checkArgument in
     * projectReleases throws and the goal fails.
     */
    protected static final Set<String> CORRECT_ISSUE_TYPES = ImmutableSet.of("add", "fix", "remove", "update");
    /**
     * Orders releases by their version strings using AlphanumComparator; the changelog goal writes
     * releases in the reverse of this order and the roadmap goal writes them in this order.
     */
    protected static Comparator<Release> RELEASE_COMPARATOR = new Comparator<Release>() {
        AlphanumComparator alphanumComparator = new AlphanumComparator();

        @Override
        public int compare(Release r1, Release r2) {
            return alphanumComparator.compare(r1.getVersion(), r2.getVersion());
        }
    };
    @Parameter(defaultValue = "${project.artifactId}", required = true)
    protected String projectId;
    @Parameter
    protected String username;
    @Parameter
    protected String password;
    /**
     * Either the literal "all", which keeps every release, or a comma- or whitespace-separated
     * list of exact version strings.
     */
    @Parameter(defaultValue = "${project.version}", required = true)
    protected String milestones;
    @Parameter(required = true)
    protected String bugtrucker;
    @Parameter
    protected String bugtruckerUrl;
    @Parameter(defaultValue = "${basedir}/target/generated-changes/changes.xml")
    protected File changesXmlPath;
    /**
     * Maps the bugtracker's issue type names to changes action types; a type with no key here is
     * kept unchanged.
     */
    @Parameter(required = true)
    protected Map<String, String> issueTypes;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        ChangesDocumentBuilder changesDocumentBuilder = new ChangesDocumentBuilder();
        // The builder's own ObjectFactory is handed on, so the Release and Action objects created
        // by the bugtracker come from the factory whose types are later marshalled.
        List<Release> projectReleases = projectReleases(changesDocumentBuilder.getObjectFactory());
        try {
            changesDocumentBuilder.write(projectReleases, changesXmlPath);
        } catch (JAXBException | IOException e) {
            throw new MojoFailureException(e.getMessage());
        }
    }

    private List<Release> projectReleases(ObjectFactory objectFactory) throws MojoFailureException {
        final Bugtracker bugtrucker = projectBugTrucker();
        List<Release> releases = bugtrackReleases(objectFactory, bugtrucker);
        try {
            // unmapped issue types fall back to the bugtracker's own type
            Function<String, String> issueTypeF = Functions.forMap(issueTypes, null);
            final Function<Action, Action> fixActionTypesF = new Function<Action, Action>() {
                @Override
                public Action apply(Action action) {
                    String newIssueType = issueTypeF.apply(action.getType());
                    // A null from the map lookup means no mapping, so the original type is kept.
                    // With issueTypes {"bug": "fix"}, "bug" becomes "fix", "add" stays "add", and
                    // an unmapped "task" stays "task" and then fails the check below.
                    action.setType(MoreObjects.firstNonNull(newIssueType, action.getType()));
                    Preconditions.checkArgument(CORRECT_ISSUE_TYPES.contains(action.getType()));
                    return action;
                }
            };
            // Issues one actions call per selected release, using that release's version.
            for (Release r : releases) {
                List<Action> releaseActions = actions(bugtrucker, objectFactory, r.getVersion());
                ImmutableList.Builder<Action> releaseActionBuilder = ImmutableList.builder();
                for (Action action : releaseActions) {
                    releaseActionBuilder.add(fixActionTypesF.apply(action));
                }
                // Actions are appended in the reverse of the order the bugtracker returned them,
                // after whatever the release's action list already holds.
                r.getActions().addAll(Lists.reverse(releaseActionBuilder.build()));
            }
        } catch (Exception e) {
            throw new MojoFailureException(e.getMessage());
        }
        // The filter runs before the transform, nulls that a transform returns are then dropped,
        // and the survivors are sorted into a new list.
        return FluentIterable.from(releases)
                .filter(filterBeforeWrite())
                .transform(transformBeforeWrite())
                .filter(Predicates.notNull())
                .toSortedList(writeReleaseOrdering());
    }

    private List<Release> bugtrackReleases(ObjectFactory objectFactory, final Bugtracker bugtrucker) throws MojoFailureException {
        try {
            // Fetches every release of projectId with the configured credentials; selection by
            // milestone happens only after this call.
            List<Release> allReleases = bugtrucker.releases(objectFactory, username, password, projectId);
            if (ALL_MILESTONES.equals(milestones)) {
                return allReleases;
            } else {
                // Drops the null and empty tokens that the splitter produces between adjacent
                // separators, e.g. "1.0,\t1.1" leaves ["1.0", "1.1"].
                Predicate<String> milestonePredicate = Predicates.not(Predicates.or(Predicates.isNull(), Predicates.equalTo("")));
                List<String> milestoneList = FluentIterable.from(MILESTONE_SPLITTER.split(milestones)).filter(milestonePredicate).toList();
                Function<Release, String> versionFunction = new Function<Release, String>() {
                    @Override
                    public String apply(@Nonnull Release r) {
                        return r.getVersion();
                    }
                };
                // A release is kept only when its version equals one milestone token exactly; no
                // prefix or pattern matching is done.
                Predicate<Release> inMilestones = Predicates.compose(new Predicate<String>() {
                    @Override
                    public boolean apply(@Nonnull String version) {
                        return milestoneList.contains(version);
                    }
                }, versionFunction);
                return FluentIterable.from(allReleases).filter(inMilestones).toList();
            }
        } catch (Exception e) {
            throw new MojoFailureException(e.getMessage());
        }
    }

    /**
     * Resolves the bugtracker implementation from the configured name and URL, passing the goal's
     * logger.
     */
    protected Bugtracker projectBugTrucker() throws MojoFailureException {
        return BugtrackerFactory.getInstance(getLog(), bugtrucker, bugtruckerUrl);
    }

    /**
     * Returns the actions for one release version; subclasses choose done or undone actions.
     */
    protected abstract List<Action> actions(Bugtracker bugtracker, ObjectFactory objectFactory, String version) throws Exception;

    /**
     * Decides which releases are written; applied before transformBeforeWrite.
     */
    protected abstract Predicate<Release> filterBeforeWrite();

    /**
     * Applied to each release that passes the filter; returning null removes that release from the
     * output.
     */
    protected abstract Function<Release, Release> transformBeforeWrite();

    /**
     * Gives the order of releases in the written document.
     */
    protected abstract Comparator<Release> writeReleaseOrdering();

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMilestones() {
        return milestones;
    }

    public void setMilestones(String milestones) {
        this.milestones = milestones;
    }

    public String getBugtrucker() {
        return bugtrucker;
    }

    public void setBugtrucker(String bugtrucker) {
        this.bugtrucker = bugtrucker;
    }

    public String getBugtruckerUrl() {
        return bugtruckerUrl;
    }

    public void setBugtruckerUrl(String bugtruckerUrl) {
        this.bugtruckerUrl = bugtruckerUrl;
    }

    public File getChangesXmlPath() {
        return changesXmlPath;
    }

    public void setChangesXmlPath(File changesXmlPath) {
        this.changesXmlPath = changesXmlPath;
    }

    public Map<String, String> getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(Map<String, String> issueTypes) {
        this.issueTypes = issueTypes;
    }
}
