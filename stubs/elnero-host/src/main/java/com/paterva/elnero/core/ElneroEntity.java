/*
 * Stand-in for the Elnero desktop host, which is not part of this project: an entity of the graph.
 */
package com.paterva.elnero.core;

import com.paterva.elnero.typing.PropertyDescriptor;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class ElneroEntity extends ElneroPart<EntityID> {

    private String valuePropertyName;
    private String displayValueExpression;
    private String imageExpression;
    private Integer bookmark;
    private Integer weight;
    private String notes;
    private Boolean showNotes;
    private DisplayInformationCollection displayInformation;
    private final Set<OverlayDescriptor> overlays = new LinkedHashSet<>();

    public ElneroEntity(EntityID id, String typeName) {
        super(id, typeName);
    }

    /**
     * The value property, else the first property.
     */
    public String getValuePropertyName() {
        if (valuePropertyName == null && !getProperties().isEmpty()) {
            return getProperties().iterator().next().getName();
        }
        return valuePropertyName;
    }

    public void setValueProperty(PropertyDescriptor property) {
        valuePropertyName = property.getName();
    }

    public Optional<String> getDisplayValueExpression() {
        return Optional.ofNullable(displayValueExpression);
    }

    public void setDisplayValueExpression(String expression) {
        displayValueExpression = expression;
    }

    public Optional<String> getImageExpression() {
        return Optional.ofNullable(imageExpression);
    }

    public void setImageExpression(String expression) {
        imageExpression = expression;
    }

    public Integer getBookmarkValue() {
        return bookmark;
    }

    public void setBookmark(Integer bookmark) {
        this.bookmark = bookmark;
    }

    public Optional<Integer> getWeightValue() {
        return Optional.ofNullable(weight);
    }

    /**
     * @throws IllegalArgumentException for a negative weight
     */
    public void setWeight(Integer weight) {
        if (weight != null && weight < 0) {
            throw new IllegalArgumentException("Weight may not be negative: " + weight);
        }
        this.weight = weight;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean isShowNotesValue() {
        return showNotes;
    }

    public void setShowNotes(Boolean showNotes) {
        this.showNotes = showNotes;
    }

    public DisplayInformationCollection getDisplayInformation() {
        return displayInformation;
    }

    public void setDisplayInformation(DisplayInformationCollection displayInformation) {
        this.displayInformation = displayInformation;
    }

    public Set<OverlayDescriptor> getOverlaySet() {
        return overlays;
    }

    public void addOverlay(OverlayDescriptor overlay) {
        overlays.add(overlay);
    }
}
