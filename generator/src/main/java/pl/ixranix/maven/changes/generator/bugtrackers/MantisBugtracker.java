/*
 * Reads versions and issues of one Mantis project through its SOAP interface and turns them into
 * Release and Action objects built by the caller's ObjectFactory. The constructor builds the one
 * SOAP port that every query shares; each query resolves the project name to an id first and sends
 * login and password on every call. Releases are non-obsolete released versions followed by
 * unreleased ones. Issues are fetched page by page, split by the given version into fixed ones and
 * ones still targeted to it, turned into actions and sorted by date.
 */
package pl.ixranix.maven.changes.generator.bugtrackers;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.rpc.ServiceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.logging.Log;
import org.joda.time.LocalDate;

import pl.ixranix.common.i18n.AlphanumComparator;
import pl.ixranix.common.i18n.Locales;
import pl.ixranix.common.i18n.LocalizedComparator;
import pl.ixranix.maven.changes.generator.model.Action;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Release;
import biz.futureware.mantis.rpc.soap.client.AccountData;
import biz.futureware.mantis.rpc.soap.client.IssueData;
import biz.futureware.mantis.rpc.soap.client.IssueNoteData;
import biz.futureware.mantis.rpc.soap.client.MantisConnectLocator;
import biz.futureware.mantis.rpc.soap.client.MantisConnectPortType;
import biz.futureware.mantis.rpc.soap.client.ObjectRef;
import biz.futureware.mantis.rpc.soap.client.ProjectVersionData;

class MantisBugtracker implements Bugtracker {

  /**
   * Only tags whose name starts with this prefix become client tags. The prefix is stripped and
   * underscores become spaces, so "ct_big_client" yields "big client".
   */
  private static final String CLIENT_TAG_PREFIX = "ct_";

  /**
   * A note whose text starts with this marker counts as a resolution note. The text after the
   * marker becomes the action content, and leading spaces are kept, so "CT_MESSAGE Fixed" gives "
   * Fixed".
   */
  private static final String ROZWIAZANIE_TEXT = "CT_MESSAGE";

  private Log log;

  /**
   * SOAP stub created once in the constructor and used by every query below.
   */
  private MantisConnectPortType port;

  public MantisBugtracker(Log log, String mantisUrl) throws MalformedURLException, ServiceException {
    this.log = log;
    // The base URL is taken without a trailing slash; one ending in "/" would yield a double slash
    // before "api".
    String mantisApiUrl = mantisUrl + "/api/soap/mantisconnect.php";
    log.info("Used mantis URL: " + mantisApiUrl);
    MantisConnectLocator mantisConnectLocator = new MantisConnectLocator();
    port = mantisConnectLocator.getMantisConnectPort(new URL(mantisApiUrl));
  }

  @Override
  public List<Release> releases(ObjectFactory objectFactory, String login, String password, String projectName) throws Exception {
    // Released versions come first, then unreleased ones, each group in the order the server
    // returns. Each helper looks up the project id on its own, so the name is resolved twice. An
    // unknown project gives an empty list.
    return FluentIterable
      .from(Iterables.concat(
        FluentIterable.from(releasedVersion(login, password, projectName)).filter(NOT_OBSOLETE_VERSION),
        unreleasedVersion(login, password, projectName)
      ))
      .transform(MANTIS_VERSION_2_RELEASE(objectFactory))
      .toList()
    ;
  }

  @Override
  public List<Action> doneActions(ObjectFactory objectFactory, String login, String password, String projectName, String version) throws Exception {
    log.info("Actions for project " + projectName + ", version " + version);
    // Actions are ordered by date, oldest first, using ACTION_COMPARATOR.
    return FluentIterable.from(issueCompletedInVersion(login, password, projectName, version)).transform(ISSUE_2_ACTION(objectFactory)).toSortedList(ACTION_COMPARATOR);
  }

  @Override
  public List<Action> undoneActions(ObjectFactory objectFactory, String login, String password, String projectName, String version) throws Exception {
    log.info("Actions for project " + projectName + ", version " + version);
    return FluentIterable.from(issueTodoInVersion(login, password, projectName, version)).transform(ISSUE_2_ACTION(objectFactory)).toSortedList(ACTION_COMPARATOR);
  }

  List<ProjectVersionData> releasedVersion(String login, String password, String projectName) throws Exception {
    ImmutableList.Builder<ProjectVersionData> versionsBuilder = ImmutableList.builder();
    BigInteger projectId = port.mc_project_get_id_from_name(login, password, projectName);
    // A project id of zero is treated as "no such project" and yields an empty list without asking
    // for versions.
    if (!projectId.equals(BigInteger.ZERO)) {
      versionsBuilder.addAll(Arrays.asList(port.mc_project_get_released_versions(login, password, projectId)));
    }
    return versionsBuilder.build();
  }

  List<ProjectVersionData> unreleasedVersion(String login, String password, String projectName) throws Exception {
    ImmutableList.Builder<ProjectVersionData> versionsBuilder = ImmutableList.builder();
    BigInteger projectId = port.mc_project_get_id_from_name(login, password, projectName);
    if (!projectId.equals(BigInteger.ZERO)) {
      versionsBuilder.addAll(Arrays.asList(port.mc_project_get_unreleased_versions(login, password, projectId)));
    }
    return versionsBuilder.build();
  }

  List<IssueData> issueCompletedInVersion(String login, String password, String projectName, String version) throws Exception {
    // Completed here means the fixed-in version is non-empty and equals the requested version.
    return FluentIterable.from(issueInVersion(login, password, projectName, version)).filter(PUBLIC_COMPLETED_ISSUE_IN_VERSION(version)).toList();
  }

  List<IssueData> issueTodoInVersion(String login, String password, String projectName, String version) throws Exception {
    // Still to do means the fixed-in version is null or empty and the target version equals the
    // requested one.
    return FluentIterable.from(issueInVersion(login, password, projectName, version)).filter(PUBLIC_ISSUE_TARGETED_TO_VERSION(version)).toList();
  }

  List<IssueData> issueInVersion(String login, String password, String projectName, String version) throws Exception {
    ImmutableList.Builder<IssueData> issueListBuilder = ImmutableList.builder();
    BigInteger projectId = port.mc_project_get_id_from_name(login, password, projectName);
    // A zero id skips all issue requests, as in releasedVersion.
    if (!projectId.equals(BigInteger.ZERO)) {
      long page = 1L;
      IssueData[] issues;
      // Pages start at 1 with 1024 issues each and stop at the first empty page. For 1500 issues,
      // page 1 gives 1024, page 2 gives 476 and page 3 gives none, so three calls are made.
      do {
        issues = port.mc_project_get_issues(login, password, projectId, BigInteger.valueOf(page), BigInteger.valueOf(1024));
        issueListBuilder.addAll(Arrays.asList(issues));
        page++;
      } while (issues.length > 0);
    }
    return issueListBuilder.build();
  }

  private static Function<IssueData, Action> ISSUE_2_ACTION(final ObjectFactory objectFactory) {
    return new Function<IssueData, Action>() {
      @Override
      public Action apply(IssueData issueData) {
        // A missing handler is replaced by an empty AccountData so that getName below can still be
        // called.
        AccountData dev = issueData.getHandler() != null ? issueData.getHandler() : new AccountData();
        String description = issueData.getSummary();
        Map.Entry<LocalDate, String> resolution = RESOLUTION_DESCRIPTION(issueData);
        // Default date is the issue's last update, printed as DATE_PATTERN, or null when the
        // server sends no update time.
        String date = issueData.getLast_updated() != null ? DATE_FORMATTER.print(LocalDate.fromDateFields(issueData.getLast_updated().getTime())) : null;
        // A resolution note, when present, replaces both the date and the summary as the action's
        // date and content.
        if (resolution != null) {
          date = DATE_FORMATTER.print(resolution.getKey());
          description = resolution.getValue();
        }
        String dueTo = TAGS(issueData);
        return objectFactory.createAction()
          .withDev(dev.getName())
          .withDueTo(dueTo)
          .withIssue("" + issueData.getId())
          .withType(issueData.getCategory())
          .withDate(date)
          .withContent(description);
      }
    };
  }

  /**
   * Returns null when the issue has no notes or no note starts with the marker. Otherwise it picks
   * the resolution note submitted most recently: its last-modified day becomes the key and its
   * text after the marker the value. With marked notes submitted on two days, the later one wins.
   */
  private static Map.Entry<LocalDate, String> RESOLUTION_DESCRIPTION(@Nonnull IssueData issueData) {
    IssueNoteData[] notes = issueData.getNotes();
    if (notes == null || notes.length == 0) {
      return null;
    }
    final List<IssueNoteData> resolutionNotes = FluentIterable.from(ImmutableList.copyOf(notes)).filter(IS_RESOLUTION_NOTE).toSortedList(NOTES_ON_SUBMITTED_LAST);
    if (resolutionNotes.isEmpty()) {
      return null;
    }
    IssueNoteData issueNoteData = resolutionNotes.get(0);
    return Maps.immutableEntry(
      LocalDate.fromDateFields(issueNoteData.getLast_modified().getTime()),
      StringUtils.substringAfter(issueNoteData.getText(), ROZWIAZANIE_TEXT)
    );
  }

  /**
   * Returns "" when there are no tags. Otherwise client tags are stripped, ordered with
   * ALPHANUM_COMPARATOR and joined with ", ": tags "ct_x_y", "misc" give "x y", and with no client
   * tag the result is "".
   */
  private static String TAGS(@Nonnull IssueData issueData) {
    ObjectRef[] tags = issueData.getTags();
    if (tags == null || tags.length == 0) {
      return "";
    }
    List<String> clientTags = FluentIterable.from(ImmutableList.copyOf(tags)).filter(IS_CLIENT_TAG).transform(CLIENT_TAG).toSortedList(ALPHANUM_COMPARATOR);
    return TAG_JOINER.join(clientTags);
  }


  /**
   * Maps a Mantis version to a Release; a missing date_order leaves the release date null.
   */
  private static Function<ProjectVersionData, Release> MANTIS_VERSION_2_RELEASE(final ObjectFactory objectFactory) {
    return new Function<ProjectVersionData, Release>() {
      @Override
      public Release apply(@Nonnull ProjectVersionData pv) {
        return objectFactory.createRelease()
          .withVersion(pv.getName())
          .withDescription(pv.getDescription())
          .withDate(pv.getDate_order() != null ? DATE_FORMATTER.print(LocalDate.fromDateFields(pv.getDate_order().getTime())) : null);
      }
    };
  }


  private static Predicate<IssueData> PUBLIC_COMPLETED_ISSUE_IN_VERSION(String version) {
    return Predicates.and(ISSUE_COMPLETED, COMPLETION_IN_VERSION(version));
  }

  private static Predicate<IssueData> PUBLIC_ISSUE_TARGETED_TO_VERSION(String version) {
    return Predicates.and(Predicates.not(ISSUE_COMPLETED), TARGETED_TO_VERSION(version));
  }

  /**
   * Completion is judged only by a non-empty fixed-in version, not by any issue status.
   */
  private static Predicate<IssueData> ISSUE_COMPLETED = new Predicate<IssueData>() {
    @Override
    public boolean apply(@Nonnull IssueData issue) {
      return !Strings.isNullOrEmpty(issue.getFixed_in_version());
    }
  };

  private static Predicate<IssueData> COMPLETION_IN_VERSION(final String version) {
    return new Predicate<IssueData>() {
      @Override
      public boolean apply(@Nonnull IssueData zadanie) {
        return Objects.equal(version, zadanie.getFixed_in_version());
      }
    };
  }

  private static Predicate<IssueData> TARGETED_TO_VERSION(final String version) {
    return new Predicate<IssueData>() {
      @Override
      public boolean apply(@Nonnull IssueData zadanie) {
        return Objects.equal(version, zadanie.getTarget_version());
      }
    };
  }

  /**
   * A null obsolete flag counts as false, so such versions are kept.
   */
  private static Predicate<ProjectVersionData> NOT_OBSOLETE_VERSION = new Predicate<ProjectVersionData>() {
    @Override
    public boolean apply(ProjectVersionData pVersion) {
      return !MoreObjects.firstNonNull(pVersion.getObsolete(), Boolean.FALSE);
    }
  };

  /**
   * Compares actions by their DATE_PATTERN day. A date that fails to parse with
   * IllegalArgumentException is replaced by today, so such actions sort after all earlier dates
   * and level with today's.
   */
  private static Comparator<Action> ACTION_COMPARATOR = new Comparator<Action>() {
    @Override
    public int compare(@Nonnull Action a1, @Nonnull Action a2) {
      LocalDate d1 = null;
      LocalDate d2 = null;
      try {
        d1 = DATE_FORMATTER.parseLocalDate(a1.getDate());
      } catch (IllegalArgumentException iaex) {
        d1 = LocalDate.now();
      }
      try {
        d2 = DATE_FORMATTER.parseLocalDate(a2.getDate());
      } catch (IllegalArgumentException iaex) {
        d2 = LocalDate.now();
      }
      return d1.compareTo(d2);
    }
  };

  private static Predicate<IssueNoteData> IS_RESOLUTION_NOTE = new Predicate<IssueNoteData>() {
    @Override
    public boolean apply(@Nonnull IssueNoteData note) {
      return note.getText().startsWith(ROZWIAZANIE_TEXT);
    }
  };

  /**
   * Sorts by submission time in reverse, so index 0 after sorting is the newest note.
   */
  private static Comparator<IssueNoteData> NOTES_ON_SUBMITTED_LAST = new Comparator<IssueNoteData>() {
    @Override
    public int compare(@Nonnull IssueNoteData n1, @Nonnull IssueNoteData n2) {
      return n2.getDate_submitted().compareTo(n1.getDate_submitted());
    }
  };

  private static Predicate<ObjectRef> IS_CLIENT_TAG = new Predicate<ObjectRef>() {
    @Override
    public boolean apply(@Nonnull ObjectRef tag) {
      // The prefix check is case-sensitive, so "CT_" tags are ignored.
      return tag.getName().startsWith(CLIENT_TAG_PREFIX);
    }
  };

  private static Function<ObjectRef, String> CLIENT_TAG = new Function<ObjectRef, String>() {
    @Override
    public String apply(@Nonnull ObjectRef tag) {
      // The text after the first "ct_" is kept; every underscore in it, not only the first,
      // becomes a space.
      return StringUtils.substringAfter(tag.getName(), CLIENT_TAG_PREFIX).replaceAll("_", " ");
    }
  };

  private static Joiner TAG_JOINER = Joiner.on(", ");

  /**
   * Client tags are ordered with the Polish locale at tertiary collation strength, inside an
   * alphanumeric comparator.
   */
  private static Comparator<String> ALPHANUM_COMPARATOR = new AlphanumComparator(new LocalizedComparator(Locales.PL, Collator.TERTIARY));

}
