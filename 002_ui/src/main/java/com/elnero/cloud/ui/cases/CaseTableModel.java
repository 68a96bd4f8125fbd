/*
 * Table model for the case list, with one Case per row and the columns Name, Access, Type and
 * Date. The constructor keeps only cases in which the current user, matched by UserInfo email
 * ignoring case, is an owner or contributor. It can drop inbox cases and sorts the rest by name,
 * ignoring case. Each cell is derived from the row's members: a role-based icon with the name, the
 * user's role name, a key icon for encrypted cases, and the update time. The filter writes the
 * email and the inbox flag into static fields that the per-cell methods read later, so all
 * instances share the values set by the most recent construction.
 */
package com.elnero.cloud.ui.cases;

import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CaseMember;
import com.paterva.elnero.licensing.UserInfo;
import com.paterva.elnero.util.ui.table.IconText;
import com.paterva.elnero.util.ui.table.RowTableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.openide.util.ImageUtilities;

public class CaseTableModel extends RowTableModel<Case> {

    public static final String[] Columns = {"Name", "Access", "Type", "Date"};
    /**
     * Written by getWriteableCases and read by getAccess and getCaseIcon; when UserInfo gives
     * null, the filter returns no rows.
     */
    private static String email = null;
    private static boolean showInbox = true;
    /**
     * Each icon is loaded the first time a row needs it and then reused for all later rows of this
     * model.
     */
    private Icon fallbackCaseIcon;
    private Icon ownerCaseIcon;
    private Icon sharedOwnerCaseIcon;
    private Icon sharedContributorCaseIcon;
    private Icon encryptedIcon;

    /**
     * Roles are parsed with valueOf on member.getRole(), so only the exact upper-case constant
     * names match; displayName is the text shown in the Access column.
     */
    private enum CaseRole {
        OWNER("Owner"),
        CONTRIBUTOR("Contributor"),
        READER("Reader");

        private final String displayName;

        CaseRole(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private enum CaseIcon {
        OWNER_ICON,
        SHARED_OWNER_ICON,
        SHARED_CONTRIBUTOR_ICON,
        FALLBACK_ICON
    }

    public CaseTableModel(List<Case> cases, boolean showInbox) {
        // The row list comes from a static helper because it has to exist before the superclass
        // constructor runs.
        super(Columns, getSortedSpecs(cases, showInbox));
    }

    private static List<Case> getSortedSpecs(List<Case> cases, boolean showInbox) {
        CaseTableModel.showInbox = showInbox;
        List<Case> list = new ArrayList<>(getWriteableCases(cases));
        Collections.sort(list, new CaseDisplayNameComparator());
        return list;
    }

    /**
     * A case passes when any member with the user's email has role OWNER or CONTRIBUTOR, and an
     * unparseable role counts as READER. Members [other READER, user CONTRIBUTOR] pass at the
     * second entry. Members [user "Contributor"] fail, because valueOf is case-sensitive and the
     * fallback is READER.
     */
    private static List<Case> getWriteableCases(List<Case> cases) {
        List<Case> writeableCases = new ArrayList<>();
        email = new UserInfo().getEmail();
        if (email != null) {
            for (Case aCase : cases) {
                if (!showInbox && aCase.isInbox()) {
                    continue;
                }
                boolean writeable = false;
                for (CaseMember member : aCase.getMembers()) {
                    if (email.equalsIgnoreCase(member.getUserEmail())) {
                        CaseRole caseRole = CaseRole.READER;
                        try {
                            caseRole = CaseRole.valueOf(member.getRole());
                        } catch (IllegalArgumentException ex) {
                        }
                        switch (caseRole) {
                            case OWNER:
                            case CONTRIBUTOR:
                                writeable = true;
                                break;
                        }
                        // The break inside the switch leaves only the switch, so this one ends the
                        // member loop once a writable role is found.
                        if (writeable) {
                            break;
                        }
                    }
                }
                if (writeable) {
                    writeableCases.add(aCase);
                }
            }
        }
        return writeableCases;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0 || columnIndex == 2) {
            return IconText.class;
        }
        return String.class;
    }

    @Override
    public Object getValueFor(Case row, int column) {
        Object value;
        switch (column) {
            case 0:
                value = new IconText(getIcon(row.getMembers()), row.getName());
                break;
            case 1:
                value = getAccess(row.getMembers()).getDisplayName();
                break;
            case 2:
                // Each row reads "Case "; only the icon changes, a key for encrypted cases and
                // nothing otherwise.
                value = new IconText(getEncryptedIcon(row.isEncrypted()),
                        "Case "); //NON-NLS
                break;
            case 3:
                // Passed through as returned; with getColumnClass reporting String, the table's
                // String renderer draws it.
                value = row.getUpdatedAt();
                break;
            default:
                value = null;
                break;
        }
        return value;

    }

    private static class CaseDisplayNameComparator implements Comparator<Case>, Serializable {

        @Override
        public int compare(Case s1, Case s2) {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    }

    /**
     * Returns the role of the first member whose email matches the user. Both an unparseable role
     * and the case of no match give OWNER, unlike the READER fallback that the filter uses.
     */
    private CaseRole getAccess(CaseMember[] caseMembers) {
        CaseRole role = CaseRole.OWNER;
        for (CaseMember member : caseMembers) {
            if (email.equalsIgnoreCase(member.getUserEmail())) {
                // Member is current user
                try {
                    role = CaseRole.valueOf(member.getRole());
                } catch (IllegalArgumentException ex) {
                }
                break;
            }
        }
        return role;
    }

    /**
     * OWNER falls through into the shared check. Owner is set only by the user's own OWNER entry,
     * and any member with another email, whatever the role, marks the case shared. Members [user
     * OWNER, other READER] give SHARED_OWNER_ICON. Members [user CONTRIBUTOR, other OWNER] give
     * SHARED_CONTRIBUTOR_ICON. Members [user OWNER] give OWNER_ICON, and [user CONTRIBUTOR] gives
     * null.
     */
    private CaseIcon getCaseIcon(CaseMember[] caseMembers) {
        CaseIcon caseIcon = null;
        boolean shared = false;
        boolean owner = false;
        for (CaseMember member : caseMembers) {
            CaseRole caseRole = CaseRole.READER;
            try {
                caseRole = CaseRole.valueOf(member.getRole());
            } catch (IllegalArgumentException ex) {
            }
            switch (caseRole) {
                case OWNER:
                    if (email.equalsIgnoreCase(member.getUserEmail())) {
                        owner = true;
                    }
                case CONTRIBUTOR:
                case READER:
                    if (!email.equalsIgnoreCase(member.getUserEmail())) {
                        shared = true;
                    }
                    break;
            }
        }
        if (shared) {
            if (owner) {
                caseIcon = CaseIcon.SHARED_OWNER_ICON;
            } else {
                caseIcon = CaseIcon.SHARED_CONTRIBUTOR_ICON;
            }
        } else {
            if (owner) {
                caseIcon = CaseIcon.OWNER_ICON;
            }
        }
        return caseIcon;
    }

    /**
     * Maps the category from getCaseIcon to its image, loading each image on first use.
     */
    private Icon getIcon(CaseMember[] caseMembers) {
        Icon icon = null;
        CaseIcon caseIcon = getCaseIcon(caseMembers);
        // A case neither owned nor shared, such as one whose only member is a contributor, has no
        // icon of its own and takes the fallback.
        switch (caseIcon == null ? CaseIcon.FALLBACK_ICON : caseIcon) {
            case SHARED_OWNER_ICON:
                if (sharedOwnerCaseIcon == null) {
                    sharedOwnerCaseIcon = ImageUtilities.image2Icon(ImageUtilities.loadImage(
                            "com/elnero/cloud/ui/cases/SharedCase24.png"));
                }
                icon = sharedOwnerCaseIcon;
                break;
            case SHARED_CONTRIBUTOR_ICON:
                if (sharedContributorCaseIcon == null) {
                    sharedContributorCaseIcon = ImageUtilities.image2Icon(ImageUtilities.loadImage(
                            "com/elnero/cloud/ui/cases/SharedCaseContributor24.png"));
                }
                icon = sharedContributorCaseIcon;
                break;
            case OWNER_ICON:
                if (ownerCaseIcon == null) {
                    ownerCaseIcon = ImageUtilities.image2Icon(ImageUtilities.loadImage(
                            "com/elnero/cloud/ui/cases/Case24.png"));
                }
                icon = ownerCaseIcon;
                break;
            default:
                if (fallbackCaseIcon == null) {
                    fallbackCaseIcon = ImageUtilities.image2Icon(ImageUtilities.loadImage(
                            "com/elnero/cloud/ui/cases/Case.png"));
                }
                icon = fallbackCaseIcon;
        }
        return icon;
    }

    /**
     * Returns null for an unencrypted case, so its Type cell shows only the text.
     */
    private Icon getEncryptedIcon(boolean encrypted) {
        Icon icon = null;
        if (encrypted) {
            if (encryptedIcon == null) {
                this.encryptedIcon = ImageUtilities.image2Icon(ImageUtilities.loadImage(
                        "com/elnero/cloud/ui/cases/Key24.png"));
            }
            icon = encryptedIcon;
        }
        return icon;
    }
}
