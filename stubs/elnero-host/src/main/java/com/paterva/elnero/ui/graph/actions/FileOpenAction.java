/*
 * Stand-in for the Elnero desktop host, which is not part of this project: opens graph files into graph windows.
 */
package com.paterva.elnero.ui.graph.actions;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.core.LinkID;
import com.paterva.elnero.entity.api.LinkFactory;
import com.paterva.elnero.graph.store.GraphFactory;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens graph files of the stand-in's plain format, one part a line, fields split by tabs:
 * "entity, id, type, property, value" and "link, id, source id, target id, label".
 */
public final class FileOpenAction {

    private FileOpenAction() {
    }

    public static void open(File file) {
        try {
            GraphID graphID = GraphID.create();
            GraphFactory.getDefault().createGraph(graphID, false, false);
            GraphStore store = GraphStoreHelper.getGraphStore(graphID);
            for (String line : Files.readAllLines(file.toPath())) {
                String[] fields = line.split("\t");
                if (fields.length == 5 && "entity".equals(fields[0])) {
                    ElneroEntity entity = new ElneroEntity(EntityID.parse(fields[1]), fields[2]);
                    entity.setValue(new PropertyDescriptor(String.class, fields[3], fields[3]), fields[4]);
                    store.getEntities().put(entity.getID(), entity);
                } else if (fields.length == 5 && "link".equals(fields[0])) {
                    ElneroLink link = LinkFactory.getDefault().createInstance("elnero.link.manual-link", LinkID.parse(fields[1]), false);
                    link.setValue(link.getProperties().get("elnero.link.manual.type"), fields[4]);
                    store.getLinks().put(link, new LinkEntityIDs(EntityID.parse(fields[2]), EntityID.parse(fields[3])));
                }
            }
            GraphDataUtils.openGraph(graphID, file.getName().replaceFirst("\\.mtgl$", ""));
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot open " + file, ex);
        }
    }

    /**
     * Writes the graph's entities (by their value property) and links in the plain format.
     */
    public static void save(GraphID graphID, File file) throws IOException {
        GraphStore store = GraphStoreHelper.getGraphStore(graphID);
        List<String> lines = new ArrayList<>();
        for (ElneroEntity entity : store.getEntities().values()) {
            PropertyDescriptor value = entity.getProperties().get(entity.getValuePropertyName());
            lines.add(String.join("\t", "entity", entity.getID().toString(), entity.getTypeName(),
                    String.valueOf(entity.getValuePropertyName()), String.valueOf(entity.getValue(value))));
        }
        store.getLinks().forEach((link, ends) -> lines.add(String.join("\t", "link", link.getID().toString(),
                ends.getSourceID().toString(), ends.getTargetID().toString(),
                String.valueOf(link.getValue(link.getProperties().get("elnero.link.manual.type"))))));
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), lines);
    }
}
