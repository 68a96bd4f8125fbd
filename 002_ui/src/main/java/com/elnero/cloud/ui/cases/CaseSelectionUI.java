/*
 * Builds a panel that shows the cases the current user may write to in a single-selection table,
 * under a header row holding a label and a new-case button. The constructor lays out the widgets
 * with initComponents and copies the given cases into a CaseTableModel, which filters and sorts
 * them. It then installs that model, preselects the first inbox case or else row 0, and sets
 * column widths, the column chooser and the renderers. Clicking the button runs NewCaseAction and
 * then notifies the NewCaseCallback passed in. Callers reach the table through getCaseTable and
 * the rows through getModel.
 */
package com.elnero.cloud.ui.cases;

import com.elnero.cloud.data.Case;
import com.paterva.elnero.util.ui.table.ETableColumnSelectionDecorator;
import com.paterva.elnero.util.ui.table.IconTextRenderer;
import com.paterva.elnero.util.ui.table.PaddedTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.netbeans.swing.etable.ETable;
import org.openide.util.NbBundle;

public class CaseSelectionUI extends JPanel {

    private final CaseTableModel _model;
    /**
     * Holds a copy of the constructor's array, or stays empty when that array is null; the model
     * builds its own filtered and sorted list from it.
     */
    private final List<Case> cases = new ArrayList<>();
    /**
     * Called after each new-case click; it is stored without a null check, so the button relies on
     * it being non-null.
     */
    private final NewCaseCallback cb;
    private JButton _newButton;
    private ETable _table;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;

    public CaseSelectionUI(Case[] caseList, NewCaseCallback cb) {
        // Must come first, because every widget used below, _table included, is created there.
        initComponents();
        
        this.cb = cb;
        _newButton.setBackground(new JPanel().getBackground());
        if (caseList != null) {
            cases.addAll(Arrays.asList(caseList));
        }
        // Fixed to true, so the model's filter keeps inbox cases and the loop below can find one
        // to preselect.
        boolean showInbox = true;
        _model = new CaseTableModel(cases, showInbox);
        _table.setModel(_model);
        _table.setRowHeight(getRowHeight());
        _table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Picks the row to select by walking the model's sorted rows until the first inbox case.
        // With sorted rows A, Inbox, C the loop stops at row 1. With no inbox it runs past the
        // end, row equals the row count, and it is reset to 0.
        if (_table.getRowCount() > 0) {
            int row = 0;
            boolean inboxFound = false;
            for (Case aCase : ((CaseTableModel) _table.getModel()).getRows()) {
                if (showInbox && aCase.isInbox()) {
                    inboxFound = true;
                    break;
                }
                row++;
            }
            if (!inboxFound || row >= _table.getRowCount()) {
                row = 0;
            }
            _table.getSelectionModel().setSelectionInterval(row, row);
            // Scrolls so the preselected row is visible even when it lies below the first
            // screenful.
            Rectangle cellRect = _table.getCellRect(row, 0, true);
            _table.scrollRectToVisible(cellRect);
        }
        _table.getTableHeader().setReorderingAllowed(false);
        // Index 1 is Access and index 2 is Type in CaseTableModel.Columns; Name and Date keep
        // their default widths.
        TableColumnModel columns = _table.getColumnModel();
        TableColumn col1 = columns.getColumn(1);
        col1.setPreferredWidth(100);
        TableColumn col2 = columns.getColumn(2);
        col2.setPreferredWidth(80);
        
        // Hands the decorator the four column names, with one true flag and one null string for
        // each, so all four arrays line up with the columns.
        ETableColumnSelectionDecorator selectionDecorator = new ETableColumnSelectionDecorator();
        selectionDecorator.makeSelectable(
                _table,
                CaseTableModel.Columns,
                new boolean[]{true, true, true, true},
                new String[]{null, null, null, null}
        );

        // Name and Type report IconText as their class in the model, so they get icon renderers;
        // the Type renderer is built with the true flag.
        _table.getColumnModel().getColumn(0).setCellRenderer(new IconTextRenderer());
        _table.getColumnModel().getColumn(2).setCellRenderer(new IconTextRenderer(true));
        
        PaddedTableCellRenderer paddedRenderer = new PaddedTableCellRenderer();
        // Access and Date report String.class, so this default renderer draws them.
        _table.setDefaultRenderer(String.class, paddedRenderer);
        // Set after the real model is installed, so a later model change keeps these configured
        // columns and renderers instead of rebuilding them.
        _table.setAutoCreateColumnsFromModel(false);
    }
    
    /**
     * The row must fit both a text line plus 8 px and a 24 px icon plus 4 px. A 16 px font gives
     * max(24, 28) = 28; a 22 px font gives max(30, 28) = 30.
     */
    private int getRowHeight() {
        int fontHeight = _table.getFontMetrics(_table.getFont()).getHeight();
        int iconSize = 24;
        return Math.max(fontHeight + 8, iconSize + 4);
    }

    public CaseTableModel getModel() {
        return _model;
    }

    public ETable getCaseTable() {
        return _table;
    }
    
    /**
     * Quick filter that keeps a row only when the transformed cell value equals the filter object.
     * With no filter column or no filter object every row passes, and a null cell never passes.
     */
    private static class CaseETable extends ETable {

        @Override
        protected boolean acceptByQuickFilter(TableModel model, int row) {
            int quickFilterColumn = getQuickFilterColumn();
            Object quickFilterObject = getQuickFilterObject();
            if ((quickFilterColumn == -1) || (quickFilterObject == null)) {
                return true;
            }
            Object value = model.getValueAt(row, quickFilterColumn);
            value = transformValue(value);
            if (value == null) {
                return false;
            }
            return value.equals(quickFilterObject);
        }
    }

    /**
     * Builds the widget tree: a header row, the table in a borderless scroll pane below it, and a
     * 1x1 panel with weighty 1. That last panel takes all spare height, so the first two rows stay
     * at the top.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        _newButton = new JButton();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        // Created as CaseETable so that quick filtering uses exact equality.
        _table = new CaseETable();
        jPanel4 = new JPanel();

        setLayout(new GridBagLayout());

        jPanel1.setLayout(new GridBagLayout());

        _newButton.setIcon(new ImageIcon(getClass().getResource("/com/elnero/cloud/ui/cases/NewCase.png"))); 
        _newButton.setToolTipText(NbBundle.getMessage(CaseSelectionUI.class, "CaseSelectionUI.newCase.text")); 
        _newButton.setPreferredSize(new Dimension(23, 23));
        _newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _newButtonActionPerformed(evt);
            }
        });
        // Header grid: the label in column 0, the button in column 1, and a filler panel in column
        // 2 whose weightx of 1 takes the remaining width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 15, 10, 0);
        jPanel1.add(_newButton, gridBagConstraints);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 43, Short.MAX_VALUE)
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jPanel3, gridBagConstraints);

        jLabel1.setText(NbBundle.getMessage(CaseSelectionUI.class, "CaseSelectionUI.jLabel1.text")); 
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel1.add(jLabel1, gridBagConstraints);

        // No gridx or gridy is given, so GridBagLayout puts this header panel in the first cell,
        // above the table at gridy 1.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 13, 0, 13);
        add(jPanel1, gridBagConstraints);

        jPanel2.setPreferredSize(new Dimension(700, 200));
        jPanel2.setLayout(new BorderLayout());

        jScrollPane1.setBorder(null);

        // Placeholder 4x4 model; the constructor replaces it with the CaseTableModel.
        _table.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane1.setViewportView(_table);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 13, 13, 13);
        add(jPanel2, gridBagConstraints);

        jPanel4.setPreferredSize(new Dimension(1, 1));

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 205, Short.MAX_VALUE)
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel4, gridBagConstraints);
    }

    /**
     * Runs the new-case action before telling the callback, so the callback sees a click that has
     * already been handled.
     */
    private void _newButtonActionPerformed(ActionEvent evt) {
        NewCaseAction.performAction();
        cb.actionPerformed();
    }

}
