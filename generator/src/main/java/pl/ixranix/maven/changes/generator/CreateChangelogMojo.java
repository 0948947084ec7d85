/*
 * Changelog goal: for each selected release it loads the bugtracker's done actions, leaves out
 * releases with none, clears the date of versions ending in "x" and writes the releases in the
 * reverse of RELEASE_COMPARATOR order.
 */
package pl.ixranix.maven.changes.generator;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

import pl.ixranix.maven.changes.generator.bugtrackers.Bugtracker;
import pl.ixranix.maven.changes.generator.model.Action;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Release;

@Mojo(name = "create-changelog", threadSafe = false, defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class CreateChangelogMojo extends AbstractReportMojo {

    @Override
    protected Comparator<Release> writeReleaseOrdering() {
        // Reverses the shared comparator, so the changelog lists releases in the opposite order to
        // the roadmap.
        return Ordering.from(RELEASE_COMPARATOR).reverse();
    }

    @Override
    protected List<Action> actions(Bugtracker bugtrucker, ObjectFactory objectFactory, String version) throws Exception {
        return bugtrucker.doneActions(objectFactory, username, password, projectId, version);
    }

    @Override
    protected Predicate<Release> filterBeforeWrite() {
        return new Predicate<Release>() {
            @Override
            public boolean apply(@Nonnull Release r) {
                // Releases with no done actions are left out of the changelog.
                return !r.getActions().isEmpty();
            }
        };
    }

    @Override
    protected Function<Release, Release> transformBeforeWrite() {
        return new Function<Release, Release>() {
            @Override
            public Release apply(Release r) {
                // A version such as "2.x" keeps its entry but loses its date, while "2.0" is
                // unchanged; the release is modified in place and the same object is returned.
                if (r.getVersion().endsWith("x")) {
                    r.setDate(null);
                }
                return r;
            }
        };
    }

}
