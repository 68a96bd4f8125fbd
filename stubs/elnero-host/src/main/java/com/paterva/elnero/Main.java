/*
 * Stand-in for the Elnero desktop host, which is not part of this project: its start.
 */
package com.paterva.elnero;

import com.paterva.elnero.util.ui.dialog.UIRunQueue;
import java.awt.BorderLayout;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.modules.ModuleInstall;
import org.openide.util.actions.SystemAction;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's start: loads the modules on the class path as the platform would (their installers,
 * their layers' Menu/File actions, their services), shows the main window, runs the start-up jobs and
 * hands the command line to the sendopts API.
 */
public final class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("netbeans.user") == null) {
            System.setProperty("netbeans.user", new File(System.getProperty("user.home"), ".elnero-userdir").getPath());
        }
        JMenu fileMenu = new JMenu("File");
        // Modules are loaded in the order their manifests appear on the class path, whereas the
        // NetBeans platform enables modules in the order of their declared dependencies.
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                Manifest manifest = new Manifest(in);
                String install = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
                String layer = manifest.getMainAttributes().getValue("OpenIDE-Module-Layer");
                if (layer != null) {
                    addMenuItems(layer, fileMenu);
                }
                if (install != null) {
                    // Only restored() is called on the installer in this stub, whereas the
                    // NetBeans platform first calls validate(), which can stop the module from
                    // being enabled.
                    LOG.info("Installing " + install);
                    ((ModuleInstall) Class.forName(install.replace('/', '.').replaceFirst("\\.class$", ""))
                            .getDeclaredConstructor().newInstance()).restored();
                }
            } catch (Exception | LinkageError ex) {
                LOG.warning("Module " + url + " not loaded: " + ex);
            }
        }
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Elnero");
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(fileMenu);
            frame.setJMenuBar(menuBar);
            frame.add(new JLabel("Elnero desktop (stand-in host)", JLabel.CENTER), BorderLayout.CENTER);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 500);
            frame.setVisible(true);
        });
        UIRunQueue.instance().start();
        CommandLine.getDefault().process(args);
    }

    /**
     * Each ".instance" file under Menu/File names an action class, dashes for dots.
     */
    private static void addMenuItems(String layer, JMenu fileMenu) throws Exception {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(layer)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            NodeList folders = factory.newDocumentBuilder().parse(in).getElementsByTagName("folder");
            for (int i = 0; i < folders.getLength(); i++) {
                Element folder = (Element) folders.item(i);
                Element parent = (Element) folder.getParentNode();
                if (!"File".equals(folder.getAttribute("name")) || !"Menu".equals(parent.getAttribute("name"))) {
                    continue;
                }
                NodeList files = folder.getElementsByTagName("file");
                // Items are added in the order they appear in the layer, whereas the NetBeans
                // platform sorts a folder's files by their position attributes.
                for (int j = 0; j < files.getLength(); j++) {
                    String name = ((Element) files.item(j)).getAttribute("name");
                    Class<? extends SystemAction> type = Class.forName(name.replaceFirst("\\.instance$", "").replace('-', '.'))
                            .asSubclass(SystemAction.class);
                    Action action = SystemAction.get(type);
                    JMenuItem item = new JMenuItem(action);
                    item.setVisible(!Boolean.FALSE.equals(action.getValue("visible")));
                    action.addPropertyChangeListener(event -> {
                        if ("visible".equals(event.getPropertyName())) {
                            item.setVisible(!Boolean.FALSE.equals(event.getNewValue()));
                        }
                    });
                    fileMenu.add(item);
                }
            }
        }
    }
}
