/*
 * Roadmap goal: for each selected release it loads the bugtracker's undone actions and writes
 * every release unchanged in RELEASE_COMPARATOR order, keeping releases with no actions.
 */
package pl.ixranix.maven.changes.generator;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Comparator;
import java.util.List;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

import pl.ixranix.maven.changes.generator.bugtrackers.Bugtracker;
import pl.ixranix.maven.changes.generator.model.Action;
import pl.ixranix.maven.changes.generator.model.ObjectFactory;
import pl.ixranix.maven.changes.generator.model.Release;

@Mojo(name = "create-roadmap", threadSafe = false, defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class CreateRoadmapMojo extends AbstractReportMojo {

    @Override
    protected Comparator<Release> writeReleaseOrdering() {
        // Uses the shared comparator unreversed, the opposite order to the changelog.
        return RELEASE_COMPARATOR;
    }

    @Override
    protected List<Action> actions(Bugtracker bugtrucker, ObjectFactory objectFactory, String version) throws Exception {
        // Fetches the undone actions of the release, where the changelog fetches the done ones.
        return bugtrucker.undoneActions(objectFactory, username, password, projectId, version);
    }

    @Override
    protected Predicate<Release> filterBeforeWrite() {
        // Every release is kept, even one with no undone actions.
        return Predicates.alwaysTrue();
    }

    @Override
    protected Function<Release, Release> transformBeforeWrite() {
        // Releases are written unchanged; dates are not cleared here.
        return Functions.identity();
    }

}
