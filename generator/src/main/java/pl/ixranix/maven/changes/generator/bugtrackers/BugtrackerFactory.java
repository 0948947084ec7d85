/*
 * Picks a Bugtracker implementation by name, building it with the plugin log and tracker URL.
 * Errors from URL or SOAP client setup, and unknown names, surface as MojoFailureException so the
 * Maven build fails.
 */
package pl.ixranix.maven.changes.generator.bugtrackers;

import java.net.MalformedURLException;

import javax.xml.rpc.ServiceException;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

public final class BugtrackerFactory {

  public static Bugtracker getInstance(Log log, String name, String url) throws MojoFailureException {
    try {
      // Matching is case-sensitive, so only the two spellings below select Mantis. A null name
      // makes the String switch throw NullPointerException, which is not caught here.
      switch (name) {
        case "mantis":
        case "Mantis":
          return new MantisBugtracker(log, url);
      }
    } catch (MalformedURLException | ServiceException e) {
      throw new MojoFailureException(e.getMessage());
    }
    throw new MojoFailureException("Bugtrucker client not found for " + name);
  }

}
