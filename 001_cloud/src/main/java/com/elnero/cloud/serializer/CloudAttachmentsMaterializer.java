/*
 * Turns each entity's cloud attachment list into local Attachments. The supplier fetches each
 * file's bytes, which are added to the default FileStore, and the resulting list is set on the
 * entity's attachments property. Entities with a null or empty list are left unchanged. An
 * IOException from the supplier stops the loop, so earlier entities keep their new values.
 */
package com.elnero.cloud.serializer;

import com.elnero.cloud.data.CloudAttachment;
import com.elnero.cloud.data.CloudAttachments;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public final class CloudAttachmentsMaterializer {

	private CloudAttachmentsMaterializer() {}

	public static void materialize(Map<ElneroEntity, CloudAttachments> attachmentProps,
								   AttachmentContentSupplier contentSupplier) throws IOException {
		PropertyDescriptor attProp = NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor();
		for (Map.Entry<ElneroEntity, CloudAttachments> entry : attachmentProps.entrySet()) {
			ElneroEntity entity = entry.getKey();
			CloudAttachments ca = entry.getValue();
			if (ca.getAttachments() != null && !ca.getAttachments().isEmpty()) {
				int primary = ca.resolvePrimaryIndex();
				Attachments atts = new Attachments();
				for (CloudAttachment cloudAtt : ca.getAttachments()) {
					byte[] content = contentSupplier.getContent(cloudAtt);

					int id = FileStore.getDefault().add(new ByteArrayInputStream(content), cloudAtt.getFilename());
					Attachment att = new Attachment(id, new FastURL(cloudAtt.getSource()));
					atts.add(att);
					// Compares with each attachment's own index, not its loop position; if no
					// index matches, no primary image is set.
					if (primary == cloudAtt.getIndex()) {
						atts.setPrimaryImage(att);
					}
				}
				entity.setValue(attProp, atts);
			}
		}
	}

	/**
	 * The caller decides how the bytes for one attachment are fetched.
	 */
	@FunctionalInterface
	public interface AttachmentContentSupplier {
		byte[] getContent(CloudAttachment attachment) throws IOException;
	}
}
