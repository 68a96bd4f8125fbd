/*
 * Registers a command-line option, -c or --cloud, that takes one URL, turns it into a CloudGraph
 * spec and opens it through OpenFromCloudAction. process hands the work to the UI run queue.
 * getCloudGraph checks the URL against the open and edit prefixes of two protocols, takes
 * editability from the prefix, and reads an optional versionId query parameter. openCloudGraph
 * copies the spec onto the action and fires it.
 */
package com.elnero.cloud.ui.open;

import com.elnero.cloud.CloudGraph;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.util.ui.dialog.UIRunQueue;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.ServiceProvider;

/**
 * The annotation registers this processor as an OptionProcessor service so the platform's option
 * handling finds it.
 */
@ServiceProvider(service = OptionProcessor.class)
public class CloudGraphOptionProcessor extends OptionProcessor {

    private static final Logger LOG = Logger.getLogger(CloudGraphOptionProcessor.class.getName());

    public static final String ELNERO_PROTOCOL = "elnero://";
    private static final String CLOUD_VIEW_URL_PREFIX = ELNERO_PROTOCOL + "cloud/open/";
    private static final String CLOUD_EDIT_URL_PREFIX = ELNERO_PROTOCOL + "cloud/edit/";

    public static final String ELNERO_BETA_PROTOCOL = "maltegobeta://";
    private static final String BETA_CLOUD_VIEW_URL_PREFIX = ELNERO_BETA_PROTOCOL + "cloud/open/";
    private static final String BETA_CLOUD_EDIT_URL_PREFIX = ELNERO_BETA_PROTOCOL + "cloud/edit/";

    /**
     * The option requires an argument, and process uses only its first value.
     */
    private static final Option CLOUD_GRAPH = Option.requiredArgument('c', "cloud");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(CLOUD_GRAPH);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> maps) throws CommandException {
        final String[] args = maps.get(CLOUD_GRAPH);
        if (args != null && args.length > 0) {
            final String url = args[0];
            // Open the graph through the UI run queue
            UIRunQueue.instance().queue(200, "Cloud Graph option processor", () -> {
                // Parsing happens inside the queued task, so a bad URL is only logged and nothing
                // is opened.
                final CloudGraph spec = getCloudGraph(url.trim());
                if (spec != null) {
                    openCloudGraph(spec);
                }
            });
        }
    }

    /**
     * Parses the Elnero Cloud URL to create the {@link CloudGraph} specification.
     * 
     * @param url The cloud graph URL passed to Elnero as an argument.
     * @return Instance of {@link CloudGraph} for url, null if the URL does not represent a cloud graph uri
     */
    public static CloudGraph getCloudGraph(String url) {
        LOG.log(Level.INFO, "Cloud graph URL protocol argument: {0}", url);
        if (url.matches("^(" + CLOUD_VIEW_URL_PREFIX + "|" + CLOUD_EDIT_URL_PREFIX + ")[^/]+$") || url.matches("^(" + BETA_CLOUD_VIEW_URL_PREFIX + "|" + BETA_CLOUD_EDIT_URL_PREFIX + ")[^/]+$")) {
            String[] remainder;
            String version = null;
            Boolean editable;
            // The beta prefixes are tested first; the final branch handles the plain edit prefix,
            // since the regex has already ruled out everything else.
            if (url.contains(BETA_CLOUD_VIEW_URL_PREFIX)) {
                remainder = url.replace(BETA_CLOUD_VIEW_URL_PREFIX, "").trim().split("\\?");
                editable = Boolean.FALSE; 
            } else if (url.contains(BETA_CLOUD_EDIT_URL_PREFIX)) {
                remainder = url.replace(BETA_CLOUD_EDIT_URL_PREFIX, "").trim().split("\\?");
                editable = Boolean.TRUE; 
            } else if (url.contains(CLOUD_VIEW_URL_PREFIX)) {
                remainder = url.replace(CLOUD_VIEW_URL_PREFIX, "").trim().split("\\?");
                editable = Boolean.FALSE; 
            } else {
                remainder = url.replace(CLOUD_EDIT_URL_PREFIX, "").trim().split("\\?");
                editable = Boolean.TRUE; 
            }
            // Everything before the first "?" is taken as the graph ID.
            String cloudGraphId = remainder[0];
            LOG.log(Level.INFO, "Opening cloud graph with ID {0}", cloudGraphId);
            CloudGraph spec = null;
            // A graph ID that GraphID.parse rejects is logged, and null is returned, so nothing
            // opens.
            try {
                spec = new CloudGraph(GraphID.parse(cloudGraphId), null, editable);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Cloud graph ID incorrect format {0}", cloudGraphId);
                return spec;
            }

            // The query is read from the full URL, and versionId's value runs up to the next "&",
            // e.g. "?a=1&versionId=v7&b=2" gives "v7"; if there is no match or the URI does not
            // parse, the version is set to null.
            if (remainder.length > 1) {
                try {
                    URI uri = new URI(url);
                    String queryParam = uri.getQuery();
                    Pattern pattern = Pattern.compile("versionId=([^&]+)");
                    Matcher matcher = pattern.matcher(queryParam);
                    if (matcher.find()) {
                        version = matcher.group(1);
                    } else {
                        LOG.log(Level.WARNING, "Invalid URL param for cloud graph with ID {0}: {1}", new Object[]{cloudGraphId, remainder[1]});
                    }
                } catch (URISyntaxException ex) {
                    LOG.log(Level.WARNING, "Invalid URI format for cloud graph with ID {0}: {1}", new Object[]{cloudGraphId, url});
                }
                spec.setVersion(version);
            }
            return spec;
        } else {
            // Non-matching input is logged on the event thread after a 30 ms delay, with a
            // separate message for a bare protocol; the method itself returns null at once.
            RequestProcessor.getDefault().post(() -> {
                SwingUtilities.invokeLater(() -> {
                    if (ELNERO_PROTOCOL.equalsIgnoreCase(url.trim()) || ELNERO_BETA_PROTOCOL.equalsIgnoreCase(url.trim())) {
                        LOG.log(Level.WARNING, "Empty URL protocol {0}", url.trim());
                    } else {
                        LOG.log(Level.WARNING, "Invalid cloud graph open URL: {0}", url);
                    }
                });
            }, 30);
        }

        return null;
    }

    /**
     * Executes the {@link OpenFromCloudAction} with the specification pointing to the cloud graph.
     *
     * @param spec  Cloud graph initial specification identifying the desired cloud graph.
     */
    private static void openCloudGraph(final CloudGraph spec) {
        // The shared action instance is configured and run directly with a null event, so each
        // call overwrites the ID, version and editability set by any earlier call.
        OpenFromCloudAction action = SystemAction.get(OpenFromCloudAction.class);
        action.setCloudGraphId(spec.getCloudGraphId().toString());
        action.setCloudGraphVersion(spec.getVersion());
        action.setEditable(spec.isEditable());
        action.actionPerformed(null);
    }
}
