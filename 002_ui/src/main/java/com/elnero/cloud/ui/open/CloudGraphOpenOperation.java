/*
 * Loads a cloud graph into the local graph store. perform fetches the case, obtains the graph JSON
 * through processGraph and parses it with NeoJsonReader. It then updates the CloudGraph's graph
 * ID, editable flag, name and content metadata, and downloads every attachment the reader
 * reported. The static factory picks Plain, which returns server content unchanged, or Encrypted,
 * which fetches case and graph keys, checks the graph JSON against the history MAC, and decrypts
 * both graph and attachment bytes. On the encrypted path processGraph must run before
 * processAttachment, because it puts the GraphEncryptor and GraphEncryptionConfig into the
 * CloudGraph lookup that processAttachment reads back.
 */
package com.elnero.cloud.ui.open;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.crypto.GraphEncryptor;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CaseKey;
import com.elnero.cloud.data.CloudAttachment;
import com.elnero.cloud.data.CloudAttachments;
import com.elnero.cloud.data.CloudGraphContent;
import com.elnero.cloud.data.GraphEncryptionConfig;
import com.elnero.cloud.data.GraphHistory;
import com.elnero.cloud.data.GraphKey;
import com.elnero.cloud.data.GraphMetadata;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.serializer.NeoJsonReader;
import com.elnero.cloud.serializer.NeoSpecialProperty;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.UserCancelException;

/**
 * Download a cloud graph. For encrypted graphs, also fetch the metadata
 * required for decryption.
 */
public abstract class CloudGraphOpenOperation {

    /**
     * Its case ID drives the case fetch in perform; for encrypted graphs, its ID and case ID also
     * select the keys and the history.
     */
    protected GraphMetadata graphMetadata;
    /**
     * The spec is filled in by perform: callers supply the ID, version and editability, and this
     * class sets the case, graph ID, flags, name, metadata and lookup content.
     */
    protected CloudGraph cloudGraph;

    private CloudGraphOpenOperation(GraphMetadata graphMetadata, CloudGraph cloudGraph) {
        this.graphMetadata = graphMetadata;
        this.cloudGraph = cloudGraph;
    }

    /**
     * The subclass is chosen once from isEncrypted and cannot change later, so the metadata must
     * match how the graph is actually stored.
     */
    public static CloudGraphOpenOperation createFromMetadata(GraphMetadata graphMetadata, CloudGraph cloudGraph) {
        if (graphMetadata.isEncrypted()) {
            return new Encrypted(graphMetadata, cloudGraph);
        } else {
            return new Plain(graphMetadata, cloudGraph);
        }
    }

    public void perform() throws Exception {
        Case cloudCase = GraphStoreRestClient.fetchCase(graphMetadata.getCaseId().toString());
        cloudGraph.setCase(cloudCase);

        // This is the subclass hook; the encrypted version also leaves the encryptor and config in
        // the lookup for the attachment step at the end.
        String graph = processGraph(cloudGraph);

        NeoJsonReader reader = new NeoJsonReader(cloudGraph.getElneroGraphID(), cloudGraph.getCloudGraphId(), cloudGraph.isEditable(), cloudGraph.getVersion());
        // When the reader accepts the JSON, the graph ID and editable flag it parsed replace the
        // spec's values and saving to the cloud is blocked; content metadata is copied in either
        // case.
        if (reader.readFromString(graph)) {
            cloudGraph.setElneroGraphID(reader.getElneroGraphID());
            cloudGraph.setEditable(reader.isEditable());
            cloudGraph.setBlockSaveToCloud(true);
        }
        cloudGraph.setContentMetadata(reader.getContentMetadata());

        // Read-only views of a given version get the version's last 12 characters appended, e.g. a
        // version ending in "abcdef123456" turns "Case graph" into "Case graph abcdef123456".
        if (!cloudGraph.isEditable() && cloudGraph.getVersion() != null) {
            reader.setGraphName(reader.getGraphName() + " " + cloudGraph.getVersion().substring(cloudGraph.getVersion().length() - 12));
        }
        cloudGraph.setName(reader.getGraphName());

        // This must come after the read, because the graph ID set above selects the graph store
        // written to.
        downloadAttachments(cloudGraph, reader.getAttachmentProperties());
    }

    protected abstract String processGraph(CloudGraph cloudGraph) throws Exception;

    protected void downloadAttachments(CloudGraph cloudGraph, Map<ElneroEntity, CloudAttachments> attachmentProps) throws Exception {
        // This is the total over all entities and serves only as the denominator of the progress
        // text.
        int attCount = attachmentProps.values().stream().mapToInt(atts -> atts.getAttachments().size()).sum();
        // Each entity is written back through this writer once its attachment list has been
        // rebuilt.
        GraphDataStoreWriter dataStoreWriter = GraphStoreHelper.getGraphStore(cloudGraph.getElneroGraphID()).getGraphDataStore().getDataStoreWriter();
        for (Map.Entry<ElneroEntity, CloudAttachments> entry : attachmentProps.entrySet()) {
            ElneroEntity entity = entry.getKey();
            CloudAttachments cloudAttachments = entry.getValue();
            int primary = cloudAttachments.getPrimary();

            Attachments attachments = new Attachments();

            for (CloudAttachment cloudAttachment : cloudAttachments.getAttachments()) {
                Attachment attachment = downloadAttachment(cloudGraph, cloudAttachment, attCount);
                attachments.add(attachment);
                // The primary image is matched by the attachment's server index; if no index
                // equals primary, no primary image is set.
                if (primary == cloudAttachment.getIndex()) {
                    attachments.setPrimaryImage(attachment);
                }
            }

            // This replaces the entity's whole attachments property with the freshly downloaded
            // set, and updateEntity then persists it.
            PropertyDescriptor attProp = NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor();
            entity.setValue(attProp, attachments);
            dataStoreWriter.updateEntity(entity);
            StatusDisplayer.getDefault().setStatusText("Downloaded graph");
        }
    }

    /**
     * Fetches one attachment's bytes by index through the subclass hook, stores them in the
     * FileStore under the original filename, and returns an Attachment holding the new store id
     * and the source URL.
     */
    protected Attachment downloadAttachment(CloudGraph cloudGraph, CloudAttachment attachment, int attachmentCount) throws Exception {
        final int attachmentNum = attachment.getIndex();
        // The text shows index + 1 over the total, e.g. index 2 with 5 attachments prints "Syncing
        // attachment 3/5".
        StatusDisplayer.getDefault().setStatusText("Syncing attachment " + (attachmentNum + 1) + "/" + attachmentCount);
        final String filename = attachment.getFilename();
        final String source = attachment.getSource();

        byte[] fileContent = processAttachment(cloudGraph,attachmentNum);

        // The in-memory stream is closed by try-with-resources, and the id returned by
        // FileStore.add is what the Attachment refers to.
        try (InputStream inputStream = new ByteArrayInputStream(fileContent)) {
            int id = FileStore.getDefault().add(inputStream, filename);
            return new Attachment(id, new FastURL(source));
        }
    }

    /**
     * Retrieve attachment content.
     * Decrypt the downloaded content if the cloud graph is encrypted.
     *
     * @param cloudGraph the cloud graph
     * @param attachmentNum the attachment index
     * @return the attachment content
     * @throws Exception on any errors
     */
    protected abstract byte[] processAttachment(CloudGraph cloudGraph, int attachmentNum) throws Exception;

    /**
     * Opens an unencrypted cloud graph.
     */
    private static class Plain extends CloudGraphOpenOperation {
        private Plain(GraphMetadata graphMetadata, CloudGraph cloudGraph) {
            super(graphMetadata,cloudGraph);
        }

        @Override
        public String processGraph(CloudGraph cloudGraph) throws Exception {
            // The JSON is returned exactly as fetched, with no verification step.
            return GraphStoreRestClient.fetchCloudGraphJson(cloudGraph.getCloudGraphId().toString(), cloudGraph.getVersion(), cloudGraph.getRequestedSchemaVersion());
        }

        @Override
        protected byte[] processAttachment(CloudGraph cloudGraph, int attachmentNum) throws Exception {
            return GraphStoreRestClient.fetchCloudGraphAttachments(
                    cloudGraph.getCloudGraphId().toString(),
                    attachmentNum,
                    cloudGraph.getVersion());
        }
    }

    /**
     * Opens an encrypted cloud graph.
     */
    private static class Encrypted extends CloudGraphOpenOperation {
        private Encrypted(GraphMetadata graphMetadata, CloudGraph cloudGraph) {
            super(graphMetadata,cloudGraph);
        }

        @Override
        public String processGraph(CloudGraph cloudGraph) throws Exception {
            // The case key and the graph key are both needed to build the encryptor for an already
            // existing graph.
            CaseKey caseKey = GraphStoreRestClient.fetchCaseKey(graphMetadata.getCaseId().toString());
            GraphKey graphKey = GraphStoreRestClient.fetchGraphKey(graphMetadata.getCaseId().toString(), graphMetadata.getId());
            GraphEncryptor encryptor = GraphEncryptor.forExistingGraph(caseKey, graphKey);
            // The encryptor is placed in the lookup so that processAttachment can decrypt each
            // attachment without fetching the keys again.
            cloudGraph.addToLookup(encryptor);
            
            String graphJson = GraphStoreRestClient.fetchCloudGraphJson(cloudGraph.getCloudGraphId().toString(), cloudGraph.getVersion(), cloudGraph.getRequestedSchemaVersion());

            ObjectMapper mapper = new ObjectMapper();
            // The outer JSON is parsed only to extract the encryption config; the full fetched
            // string is what gets verified and decrypted.
            CloudGraphContent cloudGraphContent = mapper.readValue(graphJson, CloudGraphContent.class);
            GraphEncryptionConfig encryptionConfig = cloudGraphContent.getEncryption();
            cloudGraph.addToLookup(encryptionConfig);
            GraphHistory graphHistory = GraphStoreRestClient.fetchGraphHistory(graphMetadata.getId());

            // A failed verification does not abort by itself: the user is asked, and only a choice
            // other than OK stops the open, via UserCancelException.
            try {
                encryptor.verifyEncryptedGraphJson(graphHistory.getMac(), graphJson);
            } catch (Exception e) {
                NotifyDescriptor.Confirmation confirmation = new NotifyDescriptor.Confirmation(
                        "<html>Encrypted graph data could not be verified.<br><br>Do you still want to open the graph?",
                        "Open From Cloud",
                        NotifyDescriptor.OK_CANCEL_OPTION);
                Object notify = DialogDisplayer.getDefault().notify(confirmation);        
                boolean doNotOpen = !NotifyDescriptor.OK_OPTION.equals(notify);
                if (doNotOpen) {
                    throw new UserCancelException("User cancelled Open From Cloud operation");
                }
            }

            return encryptor.decryptGraphJson(encryptionConfig, graphJson);
        }

        @Override
        protected byte[] processAttachment(CloudGraph cloudGraph, int attachmentNum) throws Exception {
           byte[] encryptedFileContent = GraphStoreRestClient.fetchCloudGraphAttachments(
                    cloudGraph.getCloudGraphId().toString(),
                    attachmentNum,
                    cloudGraph.getVersion());

            // Both objects come from the lookup filled by processGraph, so that method must have
            // run first.
            GraphEncryptor encryptor = cloudGraph.getContentFromLookup(GraphEncryptor.class);
            GraphEncryptionConfig graphEncryptionConfig = cloudGraph.getContentFromLookup(GraphEncryptionConfig.class);

            return encryptor.decryptFileContent(graphEncryptionConfig,encryptedFileContent);
        }
    }
}
