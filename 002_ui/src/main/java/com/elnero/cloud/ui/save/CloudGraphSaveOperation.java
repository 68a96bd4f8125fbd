/*
 * Uploads a cloud graph's JSON and its attachment files to the graph store as one multipart
 * request, in plain or encrypted form depending on whether the graph's case is encrypted. create
 * picks the variant, and perform passes a callback to GraphStoreRestClient.createSendGraphWriter
 * that queues the parts and then installs a progress callback for the status bar. The encrypted
 * variant fetches the case key and takes or creates a GraphEncryptor and GraphEncryptionConfig
 * kept in the CloudGraph's lookup. It then encrypts the JSON and every attachment in memory before
 * the request starts and adds graph-key and message-authentication parts. Both variants name
 * attachments "att<n>.<ext>", numbering from each NeoJsonAttachments' first index.
 */
package com.elnero.cloud.ui.save;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.crypto.GraphEncryptor;
import com.elnero.cloud.crypto.Pair;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CaseKey;
import com.elnero.cloud.data.GraphEncryptionConfig;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.serializer.NeoJsonAttachments;
import com.paterva.elnero.certificates.rest.MultipartWriter;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.util.FileStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.openide.awt.StatusDisplayer;

/**
 * The private constructor means only the two nested classes can extend this one, so create is the
 * only way callers obtain an instance.
 */
public abstract class CloudGraphSaveOperation {
    private static final Logger LOG = Logger.getLogger(CloudGraphSaveOperation.class.getName());
    
    /**
     * Supplies the case, name and graph id for the upload; the encrypted variant also reads and
     * replaces objects in its lookup, so the same CloudGraph must be used across saves of one
     * graph.
     */
    protected CloudGraph cloudGraph;

    private CloudGraphSaveOperation(CloudGraph cloudGraph) {
        this.cloudGraph = cloudGraph;
    }
    
    /**
     * The graph must already have a case; a null case makes isEncrypted throw a
     * NullPointerException here.
     */
    public static CloudGraphSaveOperation create(CloudGraph cloudGraph) {
        Case cloudCase = cloudGraph.getCase();
        if (cloudCase.isEncrypted()) {
            return new Encrypted(cloudGraph);
        } else {
            return new Plain(cloudGraph);
        }
    }
    
    public abstract void perform(String graphJson, Map<Guid, NeoJsonAttachments> attachments, boolean isNewGraph) throws IOException, GeneralSecurityException;

    /**
     * The original name only contributes its extension, e.g. ("report.pdf", 3) gives "att3.pdf"
     * and ("notes", 3) gives "att3", since an empty extension gets no dot.
     */
    protected String getUploadFilename(String filename, int attNum) {
        String ext = FilenameUtils.getExtension(filename);
        if(!ext.isEmpty()) {
            ext = "." + ext;
        }
        return "att" + attNum + ext;
    }

    
    private static class Plain extends CloudGraphSaveOperation {

        private Plain(CloudGraph cloudGraph) {
            super(cloudGraph);
        }

        @Override
        public void perform(String graphJson, Map<Guid, NeoJsonAttachments> attachments, boolean isNewGraph) throws IOException, GeneralSecurityException {
            Case cloudCase = cloudGraph.getCase();
            final String cloudCaseId = cloudCase.getId().toString();
            final String graphName = cloudGraph.getName();
            
            // The lambda fills the writer before anything is sent; isNewGraph selects between
            // creating and updating the graph on the server, and the returned string is only
            // logged.
            String result = GraphStoreRestClient.createSendGraphWriter(isNewGraph, cloudGraph.getElneroGraphID().toString(), 
                multipartWriter -> {
                    multipartWriter.queueGraph("graph", graphName + ".json", graphJson);
                    multipartWriter.queueText("caseId", cloudCaseId);

                    // Queued after the graph and case id parts, so the body order is graph,
                    // caseId, then attachments.
                    queueAttachments(multipartWriter, attachments);
                    
                    // Starting at -1 makes the first callback always update the status, even at
                    // 0%; getAndSet then suppresses repeats so the text changes only when the
                    // whole percent changes.
                    final AtomicLong prevProgress = new AtomicLong(-1L);
                    // Read after every part is queued so the total covers all of them; e.g. 1010
                    // of 2000 bytes gives 100*1010/2000 = 50 by integer division.
                    final long totalBytes = multipartWriter.getTotalBytesToWrite();
                    multipartWriter.setBytesWrittenCallback((bytesWritten) -> {
                        long progressPercent = 100 * bytesWritten / totalBytes;
                        if (progressPercent != prevProgress.getAndSet(progressPercent)) {
                            StatusDisplayer.getDefault().setStatusText("Save To Cloud - " + progressPercent + "%"); 
                        }
                    });
                }
            );
            
            LOG.log(Level.FINE, "Result: {0}", result);
        }

        /**
         * Files are queued by path from the FileStore, not read here. attNum is post-incremented,
         * so a group whose first index is 4 yields att4, att5 and so on.
         */
        private void queueAttachments(MultipartWriter writer, Map<Guid, NeoJsonAttachments> attachments) throws IOException {
            for (NeoJsonAttachments atts : attachments.values()) {
                int attNum = atts.getFirstIndex();
                for (Attachment attachment : atts.getAttachments()) {
                    int id = attachment.getId();
                    File file = FileStore.getDefault().get(id);
                    Path filePath = file.toPath();
                    String filename = attachment.getFileName();
                    String uploadFilename = getUploadFilename(filename, attNum++);
                    writer.queueFile("attachments", uploadFilename, filePath);
                }
            }        
        }
        
    }
    
    private static class Encrypted extends CloudGraphSaveOperation {

        private Encrypted(CloudGraph cloudGraph) {
            super(cloudGraph);
        }

        @Override
        public void perform(String graphJson, Map<Guid, NeoJsonAttachments> attachments, boolean isNewGraph) throws IOException, GeneralSecurityException {
            Case cloudCase = cloudGraph.getCase();
            final String cloudCaseId = cloudCase.getId().toString();
            // The case key is fetched from the server on every save; it is used only when a new
            // encryptor has to be created.
            final CaseKey caseKey = GraphStoreRestClient.fetchCaseKey(cloudCaseId);

            final GraphEncryptor encryptor;
            GraphEncryptionConfig graphEncryptionConfig;
            // A new graph gets a fresh encryptor built from the case key and graph id, and both it
            // and a new config are stored in the lookup so later saves can reuse them.
            if (isNewGraph) {
                encryptor = GraphEncryptor.forNewGraph(caseKey, cloudGraph.getElneroGraphID());
                cloudGraph.addToLookup(encryptor);
                
                graphEncryptionConfig = GraphEncryptionConfig.createForNewGraph();
                cloudGraph.addToLookup(graphEncryptionConfig);
            } else {
                // Reuse the same encryption key
                encryptor = cloudGraph.getContentFromLookup(GraphEncryptor.class);
                
                // Get config and get new config for updated version
                GraphEncryptionConfig configForOldVersion = cloudGraph.getContentFromLookup(GraphEncryptionConfig.class);
                // The old config is removed before the new one is added, so the lookup holds one
                // config, derived from the previous one, for each saved version.
                cloudGraph.removeFromLookup(configForOldVersion);
                graphEncryptionConfig = GraphEncryptionConfig.createForNewVersion(configForOldVersion);
                cloudGraph.addToLookup(graphEncryptionConfig);
            }

            StatusDisplayer.getDefault().setStatusText("Encrypting cloud graph"); 
            // The pair holds the encrypted graph JSON first and the message-authentication JSON
            // second, both sent as separate parts.
            Pair<String, String> resultPair = encryptor.encryptGraphJson(graphEncryptionConfig, graphJson);
            String encryptedGraphJson = resultPair.first();
            String messageAuthenticationJson = resultPair.second();
            // The graph key metadata is serialized to JSON with Jackson so the server receives it
            // alongside the encrypted graph.
            String graphKeyJson = new ObjectMapper().writeValueAsString(encryptor.getGraphKeyMeta());

            // Encryption runs before the request is built, so a failure here throws before
            // anything is uploaded, and all encrypted bytes stay in memory until the upload ends.
            final List<EncryptedAttachment> encryptedAttachments = encryptAttachments(encryptor, graphEncryptionConfig, attachments);

            final String graphName = cloudGraph.getName();
            String result = GraphStoreRestClient.createSendGraphWriter(isNewGraph, cloudGraph.getElneroGraphID().toString(), 
                multipartWriter -> {
                    // The encrypted parts go in this order: graph, graphKey,
                    // messageAuthentication, caseId, then attachments.
                    multipartWriter.queueGraph("graph", graphName + ".json", encryptedGraphJson);
                    multipartWriter.queueJson("graphKey", graphKeyJson);
                    multipartWriter.queueJson("messageAuthentication", messageAuthenticationJson);
                    multipartWriter.queueText("caseId", cloudCaseId);

                    for (EncryptedAttachment att : encryptedAttachments) {
                        multipartWriter.queueFileContent("attachments", att.getName(), att.getContent());
                    }

                    final AtomicLong prevProgress = new AtomicLong(-1L);
                    final long totalBytes = multipartWriter.getTotalBytesToWrite();
                    multipartWriter.setBytesWrittenCallback((bytesWritten) -> {
                        long progressPercent = 100 * bytesWritten / totalBytes;
                        if (progressPercent != prevProgress.getAndSet(progressPercent)) {
                            StatusDisplayer.getDefault().setStatusText("Save To Elnero Cases - " + progressPercent + "%"); 
                        }
                    });
                }
            );
            
            LOG.log(Level.FINE, "Result: {0}", result);
        }

        /**
         * Each file is read whole into memory and encrypted with the same config as the graph
         * JSON; names and numbering match the plain variant.
         */
        private List<EncryptedAttachment> encryptAttachments(GraphEncryptor encryptor, GraphEncryptionConfig graphEncryptionConfig, Map<Guid, NeoJsonAttachments> attachments) throws IOException, GeneralSecurityException {
            final List<EncryptedAttachment> encryptedAttachments = new ArrayList<>();
            
            for (NeoJsonAttachments atts : attachments.values()) {
                int attNum = atts.getFirstIndex();
                for (Attachment attachment : atts.getAttachments()) {
                    int id = attachment.getId();
                    File file = FileStore.getDefault().get(id);
                    Path filePath = file.toPath();
                    String filename = attachment.getFileName();
                    String uploadFilename = getUploadFilename(filename, attNum++);

                    byte[] fileContent = Files.readAllBytes(filePath);
                    byte[] encryptedFileContent = encryptor.encryptFileContent(graphEncryptionConfig, fileContent);
                    encryptedAttachments.add(new EncryptedAttachment(uploadFilename, encryptedFileContent));
                }
            }
            
            return encryptedAttachments;
        }

        /**
         * Pairs an upload name with its encrypted bytes; getContent returns the stored array
         * itself, not a copy.
         */
        private class EncryptedAttachment {
            private final String name;
            private final byte[] content;

            public EncryptedAttachment(String name, byte[] content) {
                this.name = name;
                this.content = content;
            }

            public String getName() {
                return name;
            }

            public byte[] getContent() {
                return content;
            }
        }
        
    }

}
