package org.lorratra;

import java.nio.file.Path;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

/**
 * Starts a real Solr over HTTP on localhost with the repository's Solr home (solr/), on the port
 * of the system property solr.port (8983 by default), and runs until the process is stopped.
 */
public class SolrLauncher {
  public static void main(String[] args) throws Exception {
    JettyConfig config = JettyConfig.builder().setPort(Integer.getInteger("solr.port", 8983)).build();
    JettySolrRunner solr = new JettySolrRunner(Path.of("solr").toAbsolutePath().toString(), config);
    solr.start();
    // The core path lorratra is added to the base URL.
    System.out.println("Solr is running at " + solr.getBaseUrl() + "/lorratra");
    // Joining the current thread blocks forever, so Solr runs until the process is killed.
    Thread.currentThread().join();
  }
}
