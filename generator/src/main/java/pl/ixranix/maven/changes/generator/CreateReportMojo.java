/*
 * Maven goal that asks a configured issue tracker for its releases, keeps those named in the
 * milestones setting, attaches each release's done actions with their types remapped, and writes
 * everything to a changes XML file. execute gets an object factory from ChangesDocumentBuilder,
 * projectReleases builds the release list through bugtrackReleases and the tracker from
 * projectBugTrucker, and the builder then writes that list to changesXmlPath. Every tracker,
 * mapping or write exception reaches Maven as a MojoFailureException carrying only the original
 * message.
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
import com.google.common.collect.Iterables;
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
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

import pl.ixranix.common.i18n.AlphanumComparator;
import pl.ixranix.maven.changes.generator.bugtrackers.Bugtracker;
import pl.ixranix.maven.changes.generator.bugtrackers.BugtrackerFactory;
import pl.ixranix.maven.changes.generator.model.Action;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Release;

/**
 * Goal which creates the report based on an issue tracker prepared to work with the Maven changes plugin.
 *
 */
@Mojo(
	name = "create-report",
	threadSafe = false,
	defaultPhase = LifecyclePhase.GENERATE_RESOURCES
)
public class CreateReportMojo extends AbstractMojo {

	/**
	 * Milestones value that skips filtering, so releases come back in the tracker's own order,
	 * unsorted.
	 */
	private static final String ALL_MILESTONES = "all";
	/**
	 * Splits on a comma or a single whitespace character, so "1.0, 1.1" yields "1.0", "" and
	 * "1.1"; the empty pieces are dropped by the predicate in bugtrackReleases.
	 */
	private static final Splitter MILESTONE_SPLITTER = Splitter.on(Pattern.compile(",|\\s"));
	/**
	 * Final types an action may have after remapping; any other type aborts the whole report in
	 * projectReleases.
	 */
	public static final Set<String> CORRECT_ISSUE_TYPES = ImmutableSet.of("add", "fix", "remove", "update");

	@Parameter(defaultValue = "${project.artifactId}", required = true)
	private String projectId;

	@Parameter
	private String username;

	@Parameter
	private String password;

	/**
	 * Versions separated by commas or whitespace, or the word all; defaults to the current project
	 * version.
	 */
	@Parameter(defaultValue = "${project.version}", required = true)
	private String milestones;

	@Parameter(required = true)
	private String bugtrucker;

	@Parameter
	private String bugtruckerUrl;

	@Parameter(defaultValue = "${basedir}/target/generated-changes/changes.xml")
	private File changesXmlPath;

	/**
	 * Maps a tracker issue type to a changes type; types without a key keep their tracker value
	 * and must already be in CORRECT_ISSUE_TYPES.
	 */
	@Parameter(required = true)
	private Map<String, String> issueTypes;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		ChangesDocumentBuilder changesDocumentBuilder = new ChangesDocumentBuilder();
		// Releases are created with the builder's own factory so the builder can marshal them.
		List<Release> projectReleases = projectReleases(changesDocumentBuilder.getObjectFactory());

		try {
			changesDocumentBuilder.write(projectReleases, changesXmlPath);
		} catch (JAXBException | IOException e) {
			throw new MojoFailureException(e.getMessage());
		}
	}

	private List<Release> projectReleases(final ObjectFactory objectFactory) throws MojoFailureException {

		Bugtracker bugtrucker = projectBugTrucker();
		// Reverses the ascending version order from bugtrackReleases, so the highest version is
		// processed and written first.
		List<Release> releases = Lists.reverse(bugtrackReleases(objectFactory, bugtrucker));

		try {
			// Unmapped issue types yield null and keep their original type
			final Function<String, String> issueTypeF = Functions.forMap(issueTypes, null);
			Function<Action, Action> fixActionTypesF = new Function<Action, Action>() {
				@Override
				public Action apply(Action action) {
					String newIssueType = issueTypeF.apply(action.getType());
					action.setType(MoreObjects.firstNonNull(newIssueType, action.getType()));
					// Throws IllegalArgumentException, caught below, when a type is outside the
					// allowed set, e.g. a tracker type "bug" with no mapping.
					Preconditions.checkArgument(CORRECT_ISSUE_TYPES.contains(action.getType()));
					return action;
				}
			};

			for (Release r : releases) {
				// One tracker query per release, each using the same credentials and project id.
				List<Action> releaseActions = bugtrucker.doneActions(objectFactory, username, password, projectId, r.getVersion());
				ImmutableList.Builder<Action> releaseActionBuilder = ImmutableList.builder();
				for (Action action : releaseActions) {
					releaseActionBuilder.add(fixActionTypesF.apply(action));
				}
				// Appends the actions in reverse of the tracker's order to whatever the release
				// already holds.
				r.getActions().addAll(Lists.reverse(releaseActionBuilder.build()));
			}
			return releases;
		} catch (Exception e) {
			throw new MojoFailureException(e.getMessage());
		}
	}

	private List<Release> bugtrackReleases(final ObjectFactory objectFactory, final Bugtracker bugtrucker) throws MojoFailureException {
		try {
			final List<Release> allReleases = bugtrucker.releases(objectFactory, username, password, projectId);
			if (ALL_MILESTONES.equals(milestones)) {
				return allReleases;
			}
			// Rejects the empty strings produced by consecutive separators.
			Predicate<String> milestonePredicate = Predicates.not(Predicates.or(Predicates.isNull(), Predicates.equalTo("")));
			final List<String> milestoneList = FluentIterable.from(MILESTONE_SPLITTER.split(milestones)).filter(milestonePredicate).toList();
			List<Release> mantisReleases = FluentIterable.from(allReleases).filter(new Predicate<Release>() {
				@Override
				public boolean apply(@Nonnull Release r) {
					// Exact string match, so "1.0" does not select a tracker release named
					// "1.0.0".
					return milestoneList.contains(r.getVersion());
				}
			}).toList();
			final List<String> mantisVersions = FluentIterable.from(mantisReleases).transform(new Function<Release, String>() {
				@Override
				public String apply(Release r) {
					return r.getVersion();
				}
			}).toList();
			// Requested milestones unknown to the tracker become releases holding only a version;
			// with milestones "1.0 2.0" and only 1.0 in the tracker, an empty 2.0 release is added
			// and still gets a doneActions query later.
			List<Release> missingMantisReleases = FluentIterable.from(milestoneList).filter(new Predicate<String>() {
				@Override
				public boolean apply(String v) {
					return !mantisVersions.contains(v);
				}
			}).transform(new Function<String, Release>() {
				@Override
				public Release apply(@Nonnull String m) {
					return objectFactory.createRelease().withVersion(m);
				}
			}).toList();
			// Tracker matches and placeholders are merged and ordered ascending by version with
			// the alphanumeric comparator.
			return FluentIterable.from(Iterables.concat(mantisReleases, missingMantisReleases)).toSortedList(RELEASE_COMPARATOR);
		} catch (Exception e) {
			throw new MojoFailureException(e.getMessage());
		}
	}

	private Bugtracker projectBugTrucker() throws MojoFailureException {
		// Chooses the tracker implementation from the bugtrucker name and optional URL, passing
		// this goal's logger.
		return BugtrackerFactory.getInstance(getLog(), bugtrucker, bugtruckerUrl);
	}

	/**
	 * One comparator instance shared by every run, with its AlphanumComparator created once.
	 */
	private static Comparator<Release> RELEASE_COMPARATOR = new Comparator<Release>() {
		AlphanumComparator alphanumComparator = new AlphanumComparator();

		@Override
		public int compare(Release r1, Release r2) {
			return alphanumComparator.compare(r1.getVersion(), r2.getVersion());
		}
	};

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
