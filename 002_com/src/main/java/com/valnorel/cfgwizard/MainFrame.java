/*
 * Runs a multi-page Swing setup wizard that gathers web-port, instant-messaging, mail, regional
 * and admin-password settings and passes them to Main.saveSettings. Every page is a card in a
 * CardLayout, and its card name is the decimal string of a page constant, so switching pages is
 * cardLayout1.show with Integer.toString(currentPane). The constructor builds and wires the
 * widgets in jbInit, then initData fills them from Main's loaded properties and detected defaults.
 * Next checks the current page, pushes its number on a stack and picks the following page from the
 * current page and the chosen options, while Prev pops that stack. Passing the last page sets a
 * number above NUM_PANES, which makes the Next handler call doFinish to read every field into a
 * Settings object and save it.
 */
package com.valnorel.cfgwizard;

import com.welrelor.util.ExtProperties;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Outside the widgets themselves, the wizard keeps its state in three fields: currentPane for the
 * visible page, stack for the Prev history, and tzones for turning the time-zone combo's selection
 * back into a zone ID.
 */
public class MainFrame extends JFrame {
    /**
     * History of pages left by Next, newest on top. Each Next that passes its checks pushes one
     * Integer and each Prev pops one, so the depth always equals the number of forward steps taken
     * since the intro page.
     */
    private Stack stack = new Stack();
    JPanel contentPane;
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanelSouth = new JPanel();
    JPanel jPanelButtons = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JButton jButtonNext = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    JButton jButtonPrev = new JButton();
    JButton jButtonExit = new JButton();
    /**
     * Holds every page as a card. The names given when pages are added in jbInit must equal
     * Integer.toString of the PAGE_ constants, because navigation shows cards only by those
     * strings and CardLayout does nothing for a name it does not know.
     */
    private JPanel jPanelMain = new JPanel();
    private CardLayout cardLayout1 = new CardLayout();
    private JPanel pageIntro = new JPanel();
    private JPanel pageHttpPorts = new JPanel();
    private BorderLayout borderLayout3 = new BorderLayout();
    private BorderLayout borderLayout4 = new BorderLayout();
    /**
     * Number of the visible page: one of the PAGE_ constants, or 100 once the last page has been
     * passed. It starts at the intro, which is also the first card added, so the number and the
     * card CardLayout shows first agree.
     */
    private int currentPane = PAGE_INTRO;
    private Border border1;
    private JPanel jPanel3 = new JPanel();
    private JPanel jPanel4 = new JPanel();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private Border border2;
    private JPanel jPanel5 = new JPanel();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private GridBagLayout gridBagLayout4 = new GridBagLayout();
    private JLabel jLabel1 = new JLabel();
    private JTextField jTextHTTP = new JTextField();
    private JLabel jLabel2 = new JLabel();
    private JTextField jTextHTTPS = new JTextField();
    private GridBagLayout gridBagLayout5 = new GridBagLayout();
    private GridBagLayout gridBagLayout6 = new GridBagLayout();
    private GridBagLayout gridBagLayout7 = new GridBagLayout();
    private GridBagLayout gridBagLayout8 = new GridBagLayout();
    private BorderLayout borderLayout5 = new BorderLayout();
    private JTextPane jTextPane4 = new JTextPane();
    private JTextPane jTextPane5 = new JTextPane();
    private JPanel jPanel7 = new JPanel();
    private JPanel jPanel8 = new JPanel();
    private JPanel jPanel9 = new JPanel();
    private JPanel jPanel10 = new JPanel();
    private JPanel pageMailType = new JPanel();
    private ButtonGroup buttonGroupMailType = new ButtonGroup();
    private JRadioButton jRadioButtonMailFull = new JRadioButton();
    private JTextPane jTextPane6 = new JTextPane();
    private JRadioButton jRadioButtonMailNo = new JRadioButton();
    private JTextPane jTextPane7 = new JTextPane();
    private JRadioButton jRadioButtonMailInternalOnly = new JRadioButton();
    private JTextPane jTextPane8 = new JTextPane();
    private JPanel jPanel11 = new JPanel();
    private GridBagLayout gridBagLayout9 = new GridBagLayout();
    private JPanel pagePOP3 = new JPanel();
    private JPanel jPanel12 = new JPanel();
    private GridBagLayout gridBagLayout10 = new GridBagLayout();
    private JPanel jPanel13 = new JPanel();
    private JRadioButton jRadioButtonMailClientsYes = new JRadioButton();
    private JRadioButton jRadioButtonMailClientsNo = new JRadioButton();
    private JPanel jPanel14 = new JPanel();
    private JTextPane jTextPane10 = new JTextPane();
    private JTextPane jTextPane11 = new JTextPane();
    private JTextPane jTextPane12 = new JTextPane();
    private BorderLayout borderLayout6 = new BorderLayout();
    private GridBagLayout gridBagLayout11 = new GridBagLayout();
    private GridBagLayout gridBagLayout12 = new GridBagLayout();
    private JTextPane jTextPane9 = new JTextPane();
    private JTextField jTextExternalSMTP = new JTextField();
    private GridBagLayout gridBagLayout13 = new GridBagLayout();
    private GridBagLayout gridBagLayout14 = new GridBagLayout();
    private GridBagLayout gridBagLayout15 = new GridBagLayout();
    private GridBagLayout gridBagLayout16 = new GridBagLayout();
    private BorderLayout borderLayout7 = new BorderLayout();
    private JTextPane jTextPane13 = new JTextPane();
    private JTextPane jTextPane14 = new JTextPane();
    private JPanel jPanel15 = new JPanel();
    private JPanel jPanel16 = new JPanel();
    private JPanel pageSMTP = new JPanel();
    private JPanel jPanel17 = new JPanel();
    private JLabel jLabel4 = new JLabel();
    private JPanel jPanel18 = new JPanel();
    private JPanel jPanel19 = new JPanel();
    private JPanel jPanel110 = new JPanel();
    private JPanel jPanel111 = new JPanel();
    private JPanel jPanel112 = new JPanel();
    private BorderLayout borderLayout8 = new BorderLayout();
    private JTextField jTextMailRelayAddresses = new JTextField();
    private JPanel pageMailRelay = new JPanel();
    private JLabel jLabel5 = new JLabel();
    private GridBagLayout gridBagLayout17 = new GridBagLayout();
    private GridBagLayout gridBagLayout18 = new GridBagLayout();
    private GridBagLayout gridBagLayout19 = new GridBagLayout();
    private GridBagLayout gridBagLayout110 = new GridBagLayout();
    private JTextPane jTextPane16 = new JTextPane();
    private JPanel jPanel113 = new JPanel();
    private GridBagLayout gridBagLayout111 = new GridBagLayout();
    private JTextField jTextMailDomainWStandalone = new JTextField();
    private JPanel jPanel114 = new JPanel();
    private BorderLayout borderLayout9 = new BorderLayout();
    private JPanel jPanel115 = new JPanel();
    private JPanel jPanel116 = new JPanel();
    private GridBagLayout gridBagLayout112 = new GridBagLayout();
    private JPanel pageDomainStandalone = new JPanel();
    private GridBagLayout gridBagLayout113 = new GridBagLayout();
    private JLabel jLabel6 = new JLabel();
    private GridBagLayout gridBagLayout114 = new GridBagLayout();
    private JTextPane jTextPane17 = new JTextPane();
    private JTextPane jTextPane18 = new JTextPane();
    private GridBagLayout gridBagLayout115 = new GridBagLayout();
    private GridBagLayout gridBagLayout116 = new GridBagLayout();
    private GridBagLayout gridBagLayout117 = new GridBagLayout();
    private GridBagLayout gridBagLayout118 = new GridBagLayout();
    private JPanel jPanel117 = new JPanel();
    private JPanel jPanel118 = new JPanel();
    private JTextField jTextMailDomainWExternal = new JTextField();
    private JPanel jPanel119 = new JPanel();
    private JPanel jPanel1110 = new JPanel();
    private BorderLayout borderLayout10 = new BorderLayout();
    private JPanel pageDomainUsingExternal = new JPanel();
    private JLabel jLabel7 = new JLabel();
    private JTextPane jTextPane19 = new JTextPane();
    private JTextPane jTextPane110 = new JTextPane();
    private Border border3;
    private JPanel jPanel1 = new JPanel();
    private JTextPane jTextPane1 = new JTextPane();
    private GridBagLayout gridBagLayout20 = new GridBagLayout();
    private ButtonGroup buttonGroupMailClients = new ButtonGroup();
    private JButton jButtonAddRelay = new JButton();
    private JButton jButtonRemoveRelay = new JButton();
    private JScrollPane jScrollPane1 = new JScrollPane();
    private JList jListMailRelays = new JList();
    /**
     * Backs jListMailRelays. initData fills it from stored properties, the Add and Remove handlers
     * change it, and doFinish copies it into Settings.authorizedRelays when full mail use is
     * chosen.
     */
    private DefaultListModel listModelMailRelay = new DefaultListModel();
    /**
     * doFinish copies this model's entries, in order, into Settings.dnsServers when full mail use
     * is selected.
     */
    private DefaultListModel listModelDNSServers = new DefaultListModel();
    private JTextPane jTextPane15 = new JTextPane();
    /**
     * Upper bound for real page numbers. The Next handler treats any currentPane above it, in
     * practice the finish value 100, as the signal to save instead of showing a page.
     */
    private static final int NUM_PANES = 12;
    /**
     * Page numbers serve both as card names (PAGE_HTTP is card "2") and as the values the
     * navigation chain compares. No constant is 11, so PAGE_REGIONAL at 12 is the highest page and
     * still does not exceed NUM_PANES.
     */
    private static final int PAGE_INTRO = 1;
    private static final int PAGE_HTTP = 2;
    private static final int PAGE_MAILTYPE = 3;
    private static final int PAGE_POP3 = 4;
    private static final int PAGE_SMTP = 5;
    private static final int PAGE_RELAY = 6;
    private static final int PAGE_DOMAINSTANDALONE = 7;
    private static final int PAGE_DOMAINEXTERNAL = 8;
    private static final int PAGE_XMPP = 9;
    private static final int PAGE_PASSWORD = 10;
    private static final int PAGE_REGIONAL = 12;
    /**
     * Time-zone IDs in exactly the order their items were added to jComboBoxTimeZone. doFinish
     * uses the combo's selected index into this array to get the ID back, because the item text
     * also holds a display name.
     */
    String[] tzones;
    JTextPane jTextPaneXMPPTitle = new JTextPane();
    JLabel jLabel8 = new JLabel();
    JPanel pageXMPP = new JPanel();
    JTextPane jTextPaneXMPPDesc = new JTextPane();
    GridBagLayout gridBagLayout22 = new GridBagLayout();
    JTextField jTextXMPPS = new JTextField();
    JPanel jPanel22 = new JPanel();
    JPanel jPanel20 = new JPanel();
    JLabel jLabel3 = new JLabel();
    GridBagLayout gridBagLayout23 = new GridBagLayout();
    GridBagLayout gridBagLayout24 = new GridBagLayout();
    BorderLayout borderLayout11 = new BorderLayout();
    JTextField jTextXMPP = new JTextField();
    JPanel jPanel23 = new JPanel();
    GridBagLayout gridBagLayout21 = new GridBagLayout();
    JPanel jPanel21 = new JPanel();
    JCheckBox jCheckBoxXMPPWeb = new JCheckBox();
    JCheckBox jCheckBoxEnableXMPP = new JCheckBox();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    JTextPane jTextPane2 = new JTextPane();
    JPanel jPanel6 = new JPanel();
    BorderLayout borderLayout12 = new BorderLayout();
    GridBagLayout gridBagLayout25 = new GridBagLayout();
    JPanel pageAdminPassword = new JPanel();
    JPanel jPanel25 = new JPanel();
    JTextPane jTextPanePasswordTitle = new JTextPane();
    GridBagLayout gridBagLayout27 = new GridBagLayout();
    JPanel jPanel26 = new JPanel();
    JPanel jPanel27 = new JPanel();
    GridBagLayout gridBagLayout28 = new GridBagLayout();
    ButtonGroup buttonGroupDbType = new ButtonGroup();
    GridBagLayout gridBagLayout29 = new GridBagLayout();
    GridBagLayout gridBagLayout210 = new GridBagLayout();
    BorderLayout borderLayout14 = new BorderLayout();
    JTextPane jTextPaneRegional = new JTextPane();
    JTextPane jTextPaneRegionalTimezone = new JTextPane();
    JTextPane jTextPaneRegionalLanguage = new JTextPane();
    JPanel jPanel28 = new JPanel();
    GridBagLayout gridBagLayout211 = new GridBagLayout();
    JPanel jPanel29 = new JPanel();
    JPanel jPanel210 = new JPanel();
    GridBagLayout gridBagLayout212 = new GridBagLayout();
    JPanel jPanel211 = new JPanel();
    JTextPane jTextPaneRegionalDesc1 = new JTextPane();
    JPanel pageRegional = new JPanel();
    JComboBox jComboBoxLanguage = new JComboBox();
    JComboBox jComboBoxTimeZone = new JComboBox();
    JLabel jLabel10 = new JLabel();
    JComboBox jComboBoxHTTPInterface = new JComboBox();
    JTextPane jTextPane3 = new JTextPane();
    JTextPane jTextPaneRegionalLanguage1 = new JTextPane();
    JComboBox jComboBoxSpellLanguage = new JComboBox();
    JPasswordField jTextFieldAdminPassword = new JPasswordField();
    JLabel jLabel9 = new JLabel();
    JPasswordField jTextFieldAdminPasswordConfirm = new JPasswordField();
    JLabel jLabelConfirm = new JLabel();

    public MainFrame() {
        // Routes window events to processWindowEvent even though no window listener is registered,
        // so the close-box handling below takes effect.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
            // initData has to run after jbInit because it writes into widgets that jbInit
            // configures. Both calls share one catch, so an exception in jbInit skips initData
            // entirely; only the stack trace is printed, and the constructor still returns a frame
            // built up to the point of failure.
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
        this.jButtonPrev.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // jbInit only creates, styles, lays out and wires the widgets. Every value read from
        // stored properties or detected from the system is applied afterwards by initData.
        contentPane = (JPanel) this.getContentPane();
        // border1 frames the HTML title pane at the top of each page: a lowered bevel with five
        // pixels of empty padding inside. border3, built the same way, frames the intro text.
        this.border1 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                Color.white, Color.white, new Color(124, 124, 124), new Color(178, 178, 178)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // border2 is the raised etched outline drawn around the central content panel of each
        // page.
        this.border2 = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(134, 134, 134));
        this.border3 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                Color.white, Color.white, new Color(124, 124, 124), new Color(178, 178, 178)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.contentPane.setLayout(this.borderLayout1);
        this.setSize(new Dimension(400, 300));
        this.setTitle("ValnoRel Configuration Wizard");
        this.jPanelSouth.setLayout(this.borderLayout2);
        this.jPanelButtons.setLayout(this.flowLayout1);
        this.jButtonNext.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // None of the button handlers reads the event it receives, so this action command string
        // has no effect on navigation.
        this.jButtonNext.setActionCommand("jButton1");
        this.jButtonNext.setText("Next >");
        // Each listener only forwards to a package-private handler. None of the three button
        // handlers looks at its ActionEvent, so they behave the same whatever event is passed.
        this.jButtonNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonNext_actionPerformed(e);
            }
        });
        this.jButtonPrev.setText("< Prev");
        this.jButtonPrev.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonPrev_actionPerformed(e);
            }
        });
        this.jButtonExit.setFont(new Font("SansSerif", Font.PLAIN, 14));
        this.jButtonExit.setText("Exit");
        this.jButtonExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonExit_actionPerformed(e);
            }
        });
        this.jPanelMain.setLayout(this.cardLayout1);
        this.pageIntro.setLayout(this.borderLayout3);
        this.pageHttpPorts.setLayout(this.borderLayout4);
        this.jPanel3.setLayout(this.gridBagLayout1);
        this.jPanel4.setBorder(this.border2);
        this.jPanel4.setLayout(this.gridBagLayout2);
        this.jPanel5.setLayout(this.gridBagLayout4);
        this.jLabel1.setFont(new Font("SansSerif", Font.PLAIN, 14));
        this.jLabel1.setText("HTTP Port");
        this.jTextHTTP.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // This default is shown only until initData replaces it with Main.portHttp; the 443 below
        // is likewise replaced by Main.portHttps.
        this.jTextHTTP.setText("80");
        this.jLabel2.setFont(new Font("SansSerif", Font.PLAIN, 14));
        this.jLabel2.setText("HTTPS Port (secure)");
        this.jTextHTTPS.setFont(new Font("SansSerif", Font.PLAIN, 14));
        this.jTextHTTPS.setText("443");
        this.jTextPane3.setContentType("text/html");
        this.jTextPane3.setText("Tip: it is possible to integrate ValnoRel with IIS, Apache, etc. More information is provided in the documentation. If you have IIS, choose 8080 and 4443 as ports.");
        jTextPane4.setText("Please make sure that no other application (ex. a web server) is using these ports");
        jTextPane4.setContentType("text/html");
        jTextPane4.setFont(new Font("Dialog", Font.PLAIN, 10));
        // Uses the platform's control background so the description pane blends into the
        // surrounding panel instead of looking like an input box.
        jTextPane4.setBackground(SystemColor.control);
        jTextPane5.setContentType("text/html");
        jTextPane5.setText("<h3>Mail configuration</h3><p>Select the configuration that best describes your use of ValnoRel as mail server.</p>");
        // Title and description panes are made read-only because they only display HTML text; the
        // user's input goes into the text fields, radios, checkboxes and combos.
        jTextPane5.setEditable(false);
        jTextPane5.setBorder(border1);
        jTextPane5.setFont(new Font("Dialog", Font.PLAIN, 12));
        jPanel7.setLayout(gridBagLayout6);
        jPanel8.setLayout(gridBagLayout5);
        jPanel9.setBorder(border2);
        jPanel9.setLayout(gridBagLayout7);
        jPanel10.setLayout(gridBagLayout8);
        pageMailType.setLayout(borderLayout5);
        jTextPane6.setBackground(SystemColor.control);
        jTextPane6.setEditable(false);
        jTextPane6.setSelectedTextColor(SystemColor.control);
        jTextPane6.setContentType("text/html");
        jTextPane6.setText("I want to use ValnoRel as a complete mail and collaboration server. ValnoRel will be my mail server. Users will also be able to retrieve emails from accounts on other servers.");
        jTextPane7.setBackground(SystemColor.control);
        jTextPane7.setEditable(false);
        jTextPane7.setContentType("text/html");
        jTextPane7.setText("I have my own mail server, or I want to use my ISP's mail server. I want to use ValnoRel as collaboration server, and take advantage of its webmail to read and send emails.");
        jTextPane8.setBackground(SystemColor.control);
        jTextPane8.setEditable(false);
        jTextPane8.setContentType("text/html");
        jTextPane8.setText("I want to use ValnoRel for internal mail only. Users will not be able to send mail outside ValnoRel.");
        jPanel11.setLayout(gridBagLayout12);
        jPanel11.setBorder(border2);
        pagePOP3.setLayout(borderLayout6);
        jPanel12.setLayout(gridBagLayout10);
        jPanel13.setLayout(gridBagLayout9);
        jPanel14.setLayout(gridBagLayout11);
        jTextPane10.setBackground(SystemColor.control);
        jTextPane10.setEditable(false);
        jTextPane10.setContentType("text/html");
        jTextPane10.setText("<b>disable</b>. Users will use ValnoRel webmail to read and send mails");
        jTextPane11.setBackground(SystemColor.control);
        jTextPane11.setEditable(false);
        jTextPane11.setSelectedTextColor(SystemColor.control);
        jTextPane11.setContentType("text/html");
        jTextPane11.setText("<b>enable</b>. Users will send and receive emails using both webmail and traditional POP3 email clients (ex. Outlook, Eudora).");
        jTextPane12.setContentType("text/html");
        jTextPane12.setText("<h3>Mail clients</h3><p>Enable/disable the use of traditional email clients with ValnoRel.</p>");
        jTextPane12.setEditable(false);
        jTextPane12.setBorder(border1);
        jTextPane12.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPane9.setBackground(SystemColor.control);
        jTextPane9.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPane9.setContentType("text/html");
        jTextPane9.setText("<b>Note:</b> to make the best use of ValnoRel, we recommend <b>disabling</b> access from email clients.<br>In this way the management of email (backups, etc.) is easier, you are protected from many email viruses, and users will not need to synchronize their email views.<br>The webmail interface of ValnoRel is identical to a normal mail client, and has all (if not more) the features.");
        jTextPane13.setContentType("text/html");
        jTextPane13.setText("<p align=center>Example: smtp.myisp.com</p>");
        jTextPane13.setFont(new Font("Dialog", Font.PLAIN, 10));
        jTextPane13.setEditable(false);
        jTextPane13.setBackground(SystemColor.control);
        jTextPane14.setContentType("text/html");
        jTextPane14.setText("<h3>External SMTP Server</h3><p>Specify the internet address of your SMTP server. ValnoRel will use this server to send email to the Internet.</p>");
        jTextPane14.setEditable(false);
        jTextPane14.setBorder(border1);
        jTextPane14.setFont(new Font("Dialog", Font.PLAIN, 12));
        jPanel15.setLayout(gridBagLayout14);
        jPanel16.setLayout(gridBagLayout13);
        pageSMTP.setLayout(borderLayout7);
        jPanel17.setBorder(border2);
        jPanel17.setLayout(gridBagLayout15);
        jLabel4.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jLabel4.setText("SMTP Server address");
        jPanel18.setLayout(gridBagLayout16);
        jTextExternalSMTP.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jTextExternalSMTP.setToolTipText("");
        jPanel19.setLayout(gridBagLayout17);
        jPanel110.setBorder(border2);
        jPanel110.setLayout(gridBagLayout18);
        jPanel111.setLayout(gridBagLayout110);
        jPanel112.setLayout(gridBagLayout19);
        jTextMailRelayAddresses.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jTextMailRelayAddresses.setToolTipText("");
        pageMailRelay.setLayout(borderLayout8);
        jLabel5.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jLabel5.setText("Authorized IPs");
        jTextPane16.setContentType("text/html");
        jTextPane16.setText("<h3>Mail relay</h3><p>Specify the IP addresses authorized to send emails using ValnoRel as SMTP server without explicit authentication.</p>");
        jTextPane16.setEditable(false);
        jTextPane16.setBorder(border1);
        jTextPane16.setFont(new Font("Dialog", Font.PLAIN, 12));
        jPanel113.setLayout(gridBagLayout114);
        jTextMailDomainWStandalone.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jTextMailDomainWStandalone.setToolTipText("");
        jPanel114.setLayout(gridBagLayout112);
        jPanel115.setLayout(gridBagLayout111);
        jPanel116.setBorder(border2);
        jPanel116.setLayout(gridBagLayout113);
        pageDomainStandalone.setLayout(borderLayout9);
        jLabel6.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jLabel6.setText("Mail domain");
        jTextPane17.setContentType("text/html");
        jTextPane17.setText("<h3>Mail domain</h3><p>Specify the internet mail domain for this server.</p>");
        jTextPane17.setEditable(false);
        jTextPane17.setBorder(border1);
        jTextPane17.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPane18.setBackground(SystemColor.control);
        jTextPane18.setEditable(false);
        jTextPane18.setFont(new Font("Dialog", Font.PLAIN, 10));
        jTextPane18.setContentType("text/html");
        jTextPane18.setText("<p>ValnoRel will accept mail addressed to users of this domain.<br><b>Note:</b> to receive email from the Internet, you must setup your MX records in your Name server to point to this server. If you are not sure what this means, consult your network administrator.</p><p>Example: mycompany.com<p>");
        jPanel117.setLayout(gridBagLayout116);
        jPanel117.setBorder(border2);
        jPanel118.setLayout(gridBagLayout118);
        jTextMailDomainWExternal.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jTextMailDomainWExternal.setToolTipText("");
        jPanel119.setLayout(gridBagLayout117);
        jPanel1110.setLayout(gridBagLayout115);
        pageDomainUsingExternal.setLayout(borderLayout10);
        jLabel7.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jLabel7.setText("Mail domain");
        jTextPane19.setBackground(SystemColor.control);
        jTextPane19.setEditable(false);
        jTextPane19.setFont(new Font("Dialog", Font.PLAIN, 10));
        jTextPane19.setContentType("text/html");
        jTextPane19.setText("<p>ValnoRel will set this to be the default email domain for new users.</p><p>Example: mycompany.com<p>");
        jTextPane110.setContentType("text/html");
        jTextPane110.setText("<h3>Mail domain</h3><p>Specify the internet mail domain for this server.</p>");
        jTextPane110.setEditable(false);
        jTextPane110.setBorder(border1);
        jTextPane110.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPane1.setFont(new Font("SansSerif", Font.PLAIN, 12));
        jTextPane1.setBorder(border3);
        jTextPane1.setEditable(false);
        jTextPane1.setContentType("text/html");
        jTextPane1.setText("<h3>Configuration</h3><p>This wizard will help you to configure the basic properties of ValnoRel.<br>For more advanced settings please see the accompanying documentation.</p><p>You can run this wizard again at any time.</p>");
        jPanel1.setLayout(gridBagLayout20);
        // MailFull and ClientsNo start selected so each radio group has a choice before initData
        // runs. initData then sets the mail-type choice in every case, but sets the mail-clients
        // choice only when it restores full mail use.
        jRadioButtonMailFull.setSelected(true);
        jRadioButtonMailClientsNo.setSelected(true);
        jButtonAddRelay.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jButtonAddRelay.setText("Add");
        jButtonAddRelay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonAddRelay_actionPerformed(e);
            }
        });
        jButtonRemoveRelay.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jButtonRemoveRelay.setText("Remove");
        jButtonRemoveRelay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonRemoveRelay_actionPerformed(e);
            }
        });
        jListMailRelays.setFont(new Font("Dialog", Font.PLAIN, 14));
        // The list shows the shared relay model directly, so Add, Remove and initData only change
        // the model and the list repaints from it.
        jListMailRelays.setModel(listModelMailRelay);
        jTextPane15.setBackground(SystemColor.control);
        jTextPane15.setEditable(false);
        jTextPane15.setFont(new Font("Dialog", Font.PLAIN, 10));
        jTextPane15.setContentType("text/html");
        // Fills the description area under the relay list with an HTML document whose body
        // contains no text.
        jTextPane15.setText("<html>\r\n  <head>\r\n\r\n  </head>\r\n  <body>\r\n    <p>\r\n      \r\n    </p>\r\n  </body>\r\n</html>\r\n");
        jTextPaneXMPPTitle.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPaneXMPPTitle.setBorder(border1);
        jTextPaneXMPPTitle.setEditable(false);
        jTextPaneXMPPTitle.setContentType("text/html");
        jTextPaneXMPPTitle.setText("<h3>Instant Messaging</h3><p>ValnoRel provides full instant messaging (chat) to enable real-time communication between users.</p>");
        jLabel8.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jLabel8.setText("Plain Port");
        pageXMPP.setLayout(borderLayout11);
        jTextPaneXMPPDesc.setBackground(SystemColor.control);
        jTextPaneXMPPDesc.setFont(new Font("Dialog", Font.PLAIN, 10));
        jTextPaneXMPPDesc.setContentType("text/html");
        jTextPaneXMPPDesc.setText("Enable or disable Instant Messaging, and select what ports the server should use.<br>HTTP connections can traverse firewalls and proxies, so are useful if you have mobile users.");
        jTextXMPPS.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jTextXMPPS.setText("5223");
        jPanel22.setLayout(gridBagLayout23);
        jPanel20.setLayout(gridBagLayout21);
        jLabel3.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jLabel3.setText("SSL Port");
        jTextXMPP.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // As with the ports above, initData replaces 5222 and 5223 with the stored Messenger
        // connector ports, using these same numbers as fallbacks when those properties are absent.
        jTextXMPP.setText("5222");
        jPanel23.setLayout(gridBagLayout22);
        jPanel21.setBorder(border2);
        jPanel21.setLayout(gridBagLayout24);
        // Both boxes start checked. initData later sets only the HTTP-connection box from
        // Messenger.WebConnector.use, so Enable Instant Messaging is always checked when the
        // wizard opens.
        jCheckBoxXMPPWeb.setSelected(true);
        jCheckBoxXMPPWeb.setText("Enable HTTP connections");
        jCheckBoxEnableXMPP.setSelected(true);
        jCheckBoxEnableXMPP.setText("Enable Instant Messaging");
        // The listener is attached after setSelected(true) above, so that call fires no event and
        // the port fields start enabled. Later toggles by the user call the handler, which enables
        // or disables the dependent widgets.
        jCheckBoxEnableXMPP.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jCheckBoxEnableXMPP_itemStateChanged(e);
            }
        });
        jTextPane2.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPane2.setBorder(border1);
        jTextPane2.setEditable(false);
        jTextPane2.setContentType("text/html");
        jTextPane2.setText("<h3>Server Ports</h3><p>Select what HTTP ports the server will be using. Web browsers will use these ports to connect to ValnoRel.</p>");
        jPanel6.setLayout(gridBagLayout3);
        pageAdminPassword.setLayout(borderLayout12);
        jPanel25.setBorder(border2);
        jPanel25.setLayout(gridBagLayout25);
        jTextPanePasswordTitle.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPanePasswordTitle.setBorder(border1);
        jTextPanePasswordTitle.setEditable(false);
        jTextPanePasswordTitle.setContentType("text/html");
        jTextPanePasswordTitle.setText("<h3>Admin password</h3><p>The 'admin' account is the default administration account. Please choose a password for it (min. 6 characters).</p>");
        jPanel26.setLayout(gridBagLayout28);
        jPanel27.setLayout(gridBagLayout27);
        jTextPaneRegional.setContentType("text/html");
        jTextPaneRegional.setEditable(false);
        jTextPaneRegional.setBorder(border1);
        jTextPaneRegional.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextPaneRegional.setText("<h3>Regional settings</h3><p>Select the default language and timezone.</p>");
        jTextPaneRegionalTimezone.setText("Default timezone");
        jTextPaneRegionalTimezone.setEditable(false);
        jTextPaneRegionalTimezone.setBackground(SystemColor.control);
        jTextPaneRegionalLanguage.setText("Default interface language");
        jTextPaneRegionalLanguage.setEditable(false);
        jTextPaneRegionalLanguage.setBackground(SystemColor.control);
        jPanel28.setLayout(gridBagLayout211);
        jPanel29.setLayout(gridBagLayout212);
        jPanel210.setBorder(border2);
        jPanel210.setLayout(gridBagLayout210);
        jPanel211.setLayout(gridBagLayout29);
        jTextPaneRegionalDesc1.setBackground(SystemColor.control);
        jTextPaneRegionalDesc1.setFont(new Font("Dialog", Font.PLAIN, 10));
        jTextPaneRegionalDesc1.setContentType("text/html");
        jTextPaneRegionalDesc1.setText("Set here the default language and timezone that ValnoRel will use for new users.<br>Users will also be able to choose a different language or timezone individually.<br>If your interface language is not listed here, you can easily translate ValnoRel in your language, see the documentation for more information.");
        pageRegional.setLayout(borderLayout14);
        jLabel10.setText("IP address");
        jLabel10.setFont(new Font("SansSerif", Font.PLAIN, 14));
        jTextPane3.setBackground(SystemColor.control);
        jTextPaneRegionalLanguage1.setBackground(SystemColor.control);
        jTextPaneRegionalLanguage1.setEditable(false);
        jTextPaneRegionalLanguage1.setText("Default spelling checker language");
        jTextFieldAdminPassword.setToolTipText("");
        jTextFieldAdminPassword.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // The preferred width of 6 pixels is widened by the ipadx of 100 given when the field is
        // placed on the password page. The result is a field roughly 106 pixels wide, whatever the
        // length of the text typed.
        jTextFieldAdminPassword.setPreferredSize(new Dimension(6, 24));
        jLabel9.setText("'admin' password");
        jTextFieldAdminPasswordConfirm.setFont(new Font("Monospaced", Font.PLAIN, 12));
        jTextFieldAdminPasswordConfirm.setPreferredSize(new Dimension(6, 24));
        jTextFieldAdminPasswordConfirm.setText("");
        jLabelConfirm.setText("Confirm");
        // FlowLayout places components in insertion order. Next is added a few statements further
        // down, so the row reads Exit, Prev, Next and sits at the east side of the south panel.
        jPanelButtons.add(jButtonExit, null);
        jPanelButtons.add(jButtonPrev, null);
        contentPane.add(jPanelSouth, BorderLayout.SOUTH);
        jPanelSouth.add(jPanelButtons, BorderLayout.EAST);
        jPanelButtons.add(jButtonNext, null);
        contentPane.add(jPanelMain, BorderLayout.CENTER);
        // Card names are page numbers as strings. CardLayout shows the first card added until told
        // otherwise, so the intro appears first, matching the initial currentPane.
        jPanelMain.add(pageIntro, "1");
        pageIntro.add(jPanel1, BorderLayout.CENTER);
        // A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the intro text
        // takes the rest of its row and column and stretches horizontally across the page.
        jPanel1.add(jTextPane1, new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        jPanelMain.add(pageHttpPorts, "2");
        pageHttpPorts.add(jPanel3, BorderLayout.CENTER);
        // Most pages follow one pattern: an outer GridBagLayout panel holds a border2 panel with
        // large internal padding. That panel holds the field grid at row 0 and a small description
        // pane at row 1, while the HTML title pane sits in a separate panel at the page's NORTH.
        jPanel3.add(jPanel4, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 0, 10), 390, 239));
        jPanel4.add(jPanel5, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        jPanel5.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel5.add(jTextHTTP, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 20, 0), 50, 0));
        // Statements for different pages are interleaved from here on; only the panel that each
        // add targets decides where a widget ends up, not the order of the statements.
        jPanelMain.add(pageMailType, "3");
        jPanel9.add(jTextPane4, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pageMailType.add(jPanel7, BorderLayout.NORTH);
        jPanel7.add(jTextPane5, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        jPanel9.add(jPanel8, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        jPanel8.add(jRadioButtonMailFull, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pageMailType.add(jPanel10, BorderLayout.CENTER);
        jPanel10.add(jPanel9, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel5.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel5.add(jTextHTTPS, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 20, 0), 0, 0));
        jPanel5.add(jLabel10, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel5.add(jComboBoxHTTPInterface, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel4.add(jTextPane3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pageHttpPorts.add(jPanel6, BorderLayout.NORTH);
        jPanel6.add(jTextPane2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        jPanel8.add(jTextPane6, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(jRadioButtonMailNo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(jTextPane7, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(jRadioButtonMailInternalOnly, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(jTextPane8, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelMain.add(pagePOP3, "4");
        pagePOP3.add(jPanel13, BorderLayout.NORTH);
        jPanel13.add(jTextPane12, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pagePOP3.add(jPanel14, BorderLayout.CENTER);
        jPanel14.add(jPanel11, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel11.add(jPanel12, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        // Rows pair each radio with its text even though the adds come in another order: row 0
        // holds Yes beside the enable text, row 1 No beside the disable text, and row 2 the note
        // spanning both columns.
        jPanel12.add(jRadioButtonMailClientsNo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel12.add(jTextPane11, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel12.add(jRadioButtonMailClientsYes, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel12.add(jTextPane10, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // A gridwidth of 2 lets the note span the radio column and the text column beneath both
        // choices.
        jPanel12.add(jTextPane9, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelMain.add(pageSMTP, "5");
        jPanel16.add(jLabel4, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel16.add(jTextExternalSMTP, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 20, 0), 200, 0));
        jPanelMain.add(pageMailRelay, "6");
        pageMailRelay.add(jPanel112, BorderLayout.NORTH);
        jPanel112.add(jTextPane16, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pageMailRelay.add(jPanel19, BorderLayout.CENTER);
        jPanel19.add(jPanel110, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel110.add(jPanel111, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        jPanel111.add(jLabel5, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel111.add(jTextMailRelayAddresses, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 200, 0));
        jPanel111.add(jButtonAddRelay, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        jPanelMain.add(pageDomainStandalone, "7");
        pageDomainStandalone.add(jPanel114, BorderLayout.NORTH);
        jPanel114.add(jTextPane17, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pageDomainStandalone.add(jPanel113, BorderLayout.CENTER);
        jPanel113.add(jPanel116, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel116.add(jTextPane18, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel116.add(jPanel115, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 346, 195));
        jPanel115.add(jLabel6, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel115.add(jTextMailDomainWStandalone, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 200, 0));
        jPanelMain.add(pageDomainUsingExternal, "8");
        pageDomainUsingExternal.add(jPanel119, BorderLayout.NORTH);
        jPanel119.add(jTextPane110, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pageDomainUsingExternal.add(jPanel1110, BorderLayout.CENTER);
        jPanel1110.add(jPanel117, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel117.add(jTextPane19, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel117.add(jPanel118, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 346, 195));
        jPanel118.add(jLabel7, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel118.add(jTextMailDomainWExternal, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 200, 0));
        jPanelMain.add(pageXMPP, "9");
        pageXMPP.add(jPanel20, BorderLayout.NORTH);
        jPanel20.add(jTextPaneXMPPTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pageXMPP.add(jPanel23, BorderLayout.CENTER);
        jPanel23.add(jPanel21, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel21.add(jTextPaneXMPPDesc, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel21.add(jPanel22, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        jPanel22.add(jLabel8, new GridBagConstraints(0, 1, 1, 2, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel22.add(jTextXMPP, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 50, 0));
        jPanel22.add(jLabel3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel22.add(jTextXMPPS, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 50, 0));
        jPanel22.add(jCheckBoxXMPPWeb, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Added last but placed at row 0 across both columns, so the enable checkbox sits above
        // the port fields it controls.
        jPanel22.add(jCheckBoxEnableXMPP, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        jPanelMain.add(pageAdminPassword, "10");
        pageAdminPassword.add(jPanel26, BorderLayout.NORTH);
        jPanel26.add(jTextPanePasswordTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pageAdminPassword.add(jPanel27, BorderLayout.CENTER);
        jPanel27.add(jPanel25, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel25.add(jTextFieldAdminPassword, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 30, 10, 0), 100, 0));
        jPanel25.add(jLabel9, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel17.add(jTextPane13, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pageSMTP.add(jPanel15, BorderLayout.NORTH);
        jPanel15.add(jTextPane14, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        jPanel17.add(jPanel16, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        pageSMTP.add(jPanel18, BorderLayout.CENTER);
        jPanel18.add(jPanel17, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        // Runs with currentPane still at the intro: Prev is hidden and Next reads Start >.
        adjustButtons();
        // Grouping makes the three mail-type radios mutually exclusive. doFinish depends on this:
        // it tests full use, then internal only, and treats any other state as the external-server
        // choice.
        buttonGroupMailType.add(jRadioButtonMailFull);
        buttonGroupMailType.add(jRadioButtonMailNo);
        buttonGroupMailType.add(jRadioButtonMailInternalOnly);
        // Same for the two mail-clients radios, so selecting one deselects the other.
        buttonGroupMailClients.add(jRadioButtonMailClientsNo);
        buttonGroupMailClients.add(jRadioButtonMailClientsYes);
        jPanel111.add(jButtonRemoveRelay, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        jPanel111.add(jScrollPane1, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel110.add(jTextPane15, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The relay list goes into the scroll pane's viewport, so a long list scrolls inside the
        // fixed grid cell instead of enlarging the page.
        jScrollPane1.getViewport().add(jListMailRelays, null);
        // Registered as card "12"; no card "11" exists, matching the gap in the page constants.
        jPanelMain.add(pageRegional, "12");
        pageRegional.add(jPanel29, BorderLayout.NORTH);
        jPanel29.add(jTextPaneRegional, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 386, 0));
        pageRegional.add(jPanel211, BorderLayout.CENTER);
        jPanel211.add(jPanel210, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 20, 10), 390, 239));
        jPanel210.add(jTextPaneRegionalDesc1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel210.add(jPanel28, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 346, 195));
        jPanel28.add(jTextPaneRegionalLanguage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel28.add(jTextPaneRegionalTimezone, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        jPanel28.add(jComboBoxLanguage, new GridBagConstraints(1, 0, 1, 2, 1.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        jPanel28.add(jComboBoxTimeZone, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel28.add(jTextPaneRegionalLanguage1, new GridBagConstraints(0, 1, 1, 2, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel28.add(jComboBoxSpellLanguage, new GridBagConstraints(1, 2, 1, 2, 1.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        jPanel25.add(jTextFieldAdminPasswordConfirm, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 100, 0));
        jPanel25.add(jLabelConfirm, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        // The super call comes first so the frame's normal window handling runs. Closing the
        // window then ends the process at once with status 0, without the confirmation dialog the
        // Exit button shows.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            java.lang.System.exit(0);
        }
    }

    //Confirm quit dialog
    void confirmQuit() {
        // Sizes the dialog at 300 by 200 pixels, shrunk to the screen if the screen is smaller,
        // and centres it. For example, on a 1024 by 768 screen the bounds start at x = (1024 −
        // 300) / 2 = 362 and y = (768 − 200) / 2 = 284.
        DialogConfirmExit dlg = new DialogConfirmExit(this, "ValnoRel - confirm quit", true);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = new Dimension(300, 200);
        // Clamping keeps the centring offsets at zero or above; on a 250-pixel-wide screen the
        // width becomes 250 and x becomes 0.
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        dlg.setBounds((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2, frameSize.width, frameSize.height);
        // This method only places and shows the dialog; the decision to quit is made inside
        // DialogConfirmExit.
        dlg.show();
    }

    //Exit
    void jButtonExit_actionPerformed(ActionEvent e) {
        // Unlike closing the window, the Exit button goes through the confirmation dialog.
        confirmQuit();
    }

    /**
     * Builds a Settings object from every page's fields and saves it. Fields on pages that were
     * not visited are read too. On a save error the message is shown and the method returns. On
     * success the user is told that ValnoRel must be started or restarted.
     */
    void doFinish() {
        Settings settings = new Settings();
        // Mail-use codes stored in Settings: 1 for full use, 3 for internal only, and 2 for the
        // external-server choice, which the else branch also takes for any other radio state.
        if (jRadioButtonMailFull.isSelected()) {
            settings.mailUse = 1;

            // DNS servers and authorized relays are gathered only for full mail use. In the other
            // two modes these Settings fields keep the values Settings gives them when it is
            // created.
            java.util.ArrayList dips = new java.util.ArrayList();
            java.util.Enumeration e = listModelDNSServers.elements();
            while (e.hasMoreElements()) {
                String s = (String) e.nextElement();
                dips.add(s);
            }
            // An empty model gives a zero-length array here, not null.
            settings.dnsServers = (String[]) dips.toArray(new String[dips.size()]);


            java.util.ArrayList ips = new java.util.ArrayList();
            java.util.Enumeration e1 = listModelMailRelay.elements();
            while (e1.hasMoreElements()) {
                String s = (String) e1.nextElement();
                ips.add(s);
            }
            // Relays are copied as displayed, so a subnet entered as 192.168.0 is saved without a
            // trailing dot, the same form initData shows after stripping one.
            settings.authorizedRelays = (String[]) ips.toArray(new String[ips.size()]);
        } else if (jRadioButtonMailInternalOnly.isSelected()) {
            settings.mailUse = 3;
        } else {
            settings.mailUse = 2;
            // Only the external-server mode records the SMTP forward host; the field is ignored in
            // the other two modes.
            settings.externalSMTP = jTextExternalSMTP.getText();
        }

        // Full use takes the domain from the standalone-domain page, and both other modes take it
        // from the external-domain page, which is where navigation sends them. Both fields start
        // with the same stored Mail.Domain, so the unvisited one still holds that value.
        if (jRadioButtonMailFull.isSelected())
            settings.mailDomain = jTextMailDomainWStandalone.getText();
        else
            settings.mailDomain = jTextMailDomainWExternal.getText();

        // Ports are stored as the raw field text. They were range-checked only if the user went
        // through the page holding them; for HTTP that happens only when Main.tomcatFile is not
        // null, because otherwise navigation skips that page.
        settings.httpPort = jTextHTTP.getText();
        settings.httpsPort = jTextHTTPS.getText();
        settings.xmppPort = jTextXMPP.getText();
        settings.xmppsPort = jTextXMPPS.getText();
        settings.enableXMPP = jCheckBoxEnableXMPP.isSelected();
        settings.enableXMPPWeb = jCheckBoxXMPPWeb.isSelected();

        // Combo indexes match array rows because initData added one item per row, in order. For
        // availableLanguages the code is column 0; for availableSpellLanguages the code is column
        // 1 and the shown name is column 0.
        settings.languageCode = Main.availableLanguages[jComboBoxLanguage.getSelectedIndex()][0];
        settings.languageSpellCode = Main.availableSpellLanguages[jComboBoxSpellLanguage.getSelectedIndex()][1];
        // Each time-zone item's text is the ID, then " : ", then a display name, so the ID is
        // recovered through the index into tzones rather than from the text.
        settings.timeZoneID = tzones[jComboBoxTimeZone.getSelectedIndex()];
        settings.httpInterface = (String) jComboBoxHTTPInterface.getSelectedItem();
        // All is the first item and is selected by initData, so the selection is never null here.
        // Mapping All to null leaves Settings with no specific interface.
        if (settings.httpInterface.equals("All")) {
            settings.httpInterface = null;
        }

        // The admin password is collected only on a first run, which is also the only case where
        // navigation shows the password page.
        if (Main.isFirstRun) { //set admin password
            settings.adminPassword = jTextFieldAdminPassword.getText();
        }

        try {
            // Any exception from saving is reported with its message, and the method returns
            // without the success box. currentPane keeps the finish value that the Next handler
            // has already set.
            Main.saveSettings(settings);
        } catch (Exception ex) {
            String msg = "An error occurred while trying to save your settings:<br>" + ex.getMessage();
            new MsgBoxDialog(this, "Error", msg, true, false).setVisible(true);
            return;
        }

        String msg = "Your settings have been saved.";
        msg += "<br><br>You need to start or restart ValnoRel for the changes to have effect.";
        new MsgBoxDialog(this, "Settings saved", msg, true, true, 320, 340).setVisible(true);
    }

    //adjust buttons for current pane
    void adjustButtons() {
        // Prev is hidden on the intro page, the one page shown with an empty history stack.
        if (currentPane == PAGE_INTRO) { //intro
            jButtonPrev.setVisible(false);
            jButtonNext.setText("Start >");
        } else if (currentPane == PAGE_PASSWORD || (!Main.isFirstRun && currentPane == PAGE_REGIONAL)) { //last Pane
            jButtonPrev.setVisible(true);
            jButtonNext.setText("Save & Exit");
        } else {
            // Every other value, including the finish value 100, shows Prev and the plain Next
            // label.
            jButtonPrev.setVisible(true);
            jButtonNext.setText("Next >");
        }
    }

    /**
     * Checks the page being left. An out-of-range port throws, and the Next handler shows the
     * message. A bad domain or password shows its own error box and returns false. A port that
     * cannot be opened only shows a warning and still returns true. Pages without a branch always
     * pass.
     */
    private boolean doValidateNext() throws Exception {
        boolean moveToNext = true;
        if (currentPane == PAGE_HTTP) {
            String txt = jTextHTTP.getText();
            int i = -1;
            try {
                // Any parse failure, such as "80a", an empty field or a number beyond int range,
                // becomes −1, so the range test below rejects it with a single message.
                i = Integer.parseInt(txt);
            } catch (Throwable t) {
                i = -1;
            }
            // For example, 0 and 65536 fail while 1 and 65535 pass. Because this throws, the HTTPS
            // field is not checked at all when the HTTP field is invalid.
            if (i < 1 || i > 65535) //not a valid port number
            {
                throw new Exception("Invalid port number (" + txt + "). Must be a number between 1 and 65535.");
            }
            // Only a warning, because the port may be held by a ValnoRel that is already running.
            // The user may go on.
            if (!Main.checkPort(txt)) {
                new MsgBoxDialog(this, "Warning", "I could not open the HTTP port (" + txt +
                        "). This could mean that another application is already using this port (it could be ValnoRel). " +
                        "If ValnoRel is not already running, please make sure that no other application is using this port.", true, false).
                        setVisible(true);
            }
            txt = jTextHTTPS.getText();
            i = -1;
            try {
                i = Integer.parseInt(txt);
            } catch (Throwable t) {
                i = -1;
            }
            if (i < 1 || i > 65535) //not a valid port number
            {
                throw new Exception("Invalid port number (" + txt + "). Must be a number between 1 and 65535.");
            }
            // Same rule as for HTTP: a failed probe of the HTTPS port only warns, and the user may
            // move on.
            if (!Main.checkPort(txt)) {
                new MsgBoxDialog(this, "Warning", "I could not open the HTTPS port (" + txt +
                        "). This could mean that another application is already using this port (it could be ValnoRel). " +
                        "If ValnoRel is not already running, please make sure that no other application is using this port.", true, false).
                        setVisible(true);
            }
        } else if (currentPane == PAGE_XMPP) {
            // Uses the same parse-and-range rule as the HTTP page. It applies even when instant
            // messaging is unchecked, because unchecking only disables the fields and keeps their
            // text.
            String txt = jTextXMPP.getText();
            int i = -1;
            try {
                i = Integer.parseInt(txt);
            } catch (Throwable t) {
                i = -1;
            }
            if (i < 1 || i > 65535) //not a valid port number
            {
                throw new Exception("Invalid port number (" + txt + "). Must be a number between 1 and 65535.");
            }
            txt = jTextXMPPS.getText();
            i = -1;
            try {
                i = Integer.parseInt(txt);
            } catch (Throwable t) {
                i = -1;
            }
            if (i < 1 || i > 65535) //not a valid port number
            {
                throw new Exception("Invalid port number (" + txt + "). Must be a number between 1 and 65535.");
            }

        } else if (currentPane == PAGE_MAILTYPE && jRadioButtonMailFull.isSelected()) //SMTP server
        {
            // Only full mail use probes port 25. A port that cannot be opened produces a warning,
            // not a block.
            if (!Main.checkPort("25")) {
                new MsgBoxDialog(this, "Warning", "I could not open the SMTP port (25)" +
                        ". This could mean that another application is already using this port (it could be ValnoRel). " +
                        "If ValnoRel is not already running, please make sure that no other application is using this port.", true, false).
                        setVisible(true);
            }
        } else if (currentPane == PAGE_POP3 && jRadioButtonMailClientsYes.isSelected()) //POP3 server
        {
            // Probes port 110 only when mail clients are enabled; again the result is just a
            // warning.
            if (!Main.checkPort("110")) {
                new MsgBoxDialog(this, "Warning", "I could not open the POP3 port (110)" +
                        ". This could mean that another application is already using this port (it could be ValnoRel). " +
                        "If ValnoRel is not already running, please make sure that no other application is using this port.", true, false).
                        setVisible(true);
            }
        } else if (currentPane == PAGE_DOMAINSTANDALONE) //mail domain
        {
            // The domain pages are the only checks here that block without throwing: an invalid
            // domain shows an error and keeps the user on the page.
            if (!Main.checkMailDomain(jTextMailDomainWStandalone.getText())) {
                new MsgBoxDialog(this, "Error", "Invalid domain name.", true, false).setVisible(true);
                moveToNext = false;
            }
        } else if (currentPane == PAGE_DOMAINEXTERNAL) //mail domain
        {
            if (!Main.checkMailDomain(jTextMailDomainWExternal.getText())) {
                new MsgBoxDialog(this, "Error", "Invalid domain name.", true, false).setVisible(true);
                moveToNext = false;
            }
        } else if (currentPane == PAGE_PASSWORD) { //check pwd
            // Matching is tested before length, so a pair that is both too short and mismatched
            // reports the mismatch first; the length rule itself lives in Main.checkPassword.
            String pwd1 = jTextFieldAdminPassword.getText();
            String pwd2 = jTextFieldAdminPasswordConfirm.getText();
            if (!pwd1.equals(pwd2)) {
                new MsgBoxDialog(this, "Error", "Passwords don't match.", true, false).setVisible(true);
                moveToNext = false;
            } else if (!Main.checkPassword(pwd1)) {
                new MsgBoxDialog(this, "Error", "Password too short. It must be at least 6 characters long.", true, false).setVisible(true);
                moveToNext = false;
            }
        }
        return moveToNext;
    }

    //Next button
    void jButtonNext_actionPerformed(ActionEvent e) {
        try {
            // false means the page already showed its own error. Returning before the push leaves
            // the history and the visible page unchanged.
            if (!doValidateNext()) {
                return;
            }
        } catch (Exception ex) {
            // Only port errors arrive as exceptions. Their message is shown, and the user stays on
            // the page with the stack untouched.
            new MsgBoxDialog(this, "Error", ex.getMessage(), true, false).setVisible(true);
            return;
        }

        //remember the page being left, for the Prev button
        stack.push(new Integer(currentPane));

        // Navigation table. The intro jumps straight to the instant-messaging page when
        // Main.tomcatFile is null; otherwise it falls through to the final increment, moving from
        // 1 to the HTTP page 2.
        if (currentPane == PAGE_INTRO && Main.tomcatFile == null) {
            currentPane = PAGE_XMPP;
        } else if (currentPane == PAGE_HTTP) {
            currentPane = PAGE_XMPP;
        } else if (currentPane == PAGE_XMPP) {
            currentPane = PAGE_MAILTYPE;
        } else if (currentPane == PAGE_MAILTYPE) {
            // Full use goes to the relay page and from there, by increment, to the standalone
            // domain page. The external-server choice goes to the SMTP page and then to the
            // external domain page. Internal only goes straight to the external domain page.
            if (jRadioButtonMailFull.isSelected()) {
                currentPane = PAGE_RELAY;
            } else if (jRadioButtonMailNo.isSelected()) {
                currentPane = PAGE_SMTP;
            } else {
                currentPane = PAGE_DOMAINEXTERNAL;
            }
        } else if (currentPane == PAGE_POP3) {
            if (jRadioButtonMailClientsNo.isSelected()) {
                // Clients No leads to the standalone domain page and Yes to the relay page.
                currentPane = PAGE_DOMAINSTANDALONE;
            } else {
                currentPane = PAGE_RELAY;
            }
        } else if (currentPane == PAGE_SMTP) {
            currentPane = PAGE_DOMAINEXTERNAL;
        } else if (currentPane == PAGE_PASSWORD) {
            // 100 is the finish value: any number above NUM_PANES tells the code below to save.
            currentPane = 100; //FINISH (save)
        } else if (currentPane == PAGE_DOMAINSTANDALONE ||
                currentPane == PAGE_DOMAINEXTERNAL) {
            // Both domain pages lead to the regional page, which is followed by the password page
            // on a first run and by the finish value otherwise.
            currentPane = PAGE_REGIONAL;
        } else if (currentPane == PAGE_REGIONAL) {
            if (Main.isFirstRun) {
                currentPane = PAGE_PASSWORD;
            } else {
                currentPane = 100; //FINISH (save)
            }
        } else {
            // Reached from the intro when Main.tomcatFile is set (1 to 2) and from the relay page
            // (6 to 7); every other page that navigation reaches has its own branch.
            currentPane++;
        }

        if (currentPane > NUM_PANES) { //FINISH
            // Runs after currentPane has been updated, so the page number already holds the finish
            // value while the settings are saved.
            doFinish();
        }

        // For the finish value there is no card "100", and CardLayout ignores unknown names, so
        // the last page stays visible behind any dialog.
        cardLayout1.show(jPanelMain, Integer.toString(currentPane));
        adjustButtons();
    }

    //Prev button
    void jButtonPrev_actionPerformed(ActionEvent e) {
        // Prev is visible only on pages reached through Next, so the stack has an entry to pop
        // whenever the button can be pressed. Returning to the intro leaves the stack empty and
        // hides Prev again.
        currentPane = ((Integer) stack.pop()).intValue();
        cardLayout1.show(jPanelMain, Integer.toString(currentPane));
        adjustButtons();
    }

    //init panels
    private void initData() throws Exception {
        // Pre-fills every page from the properties and defaults that Main has already loaded or
        // detected. The combos are empty until this runs, and doFinish's index lookups depend on
        // the order items are added here.
        ExtProperties prop = Main.properties;

        // The port fields come from Main's resolved port numbers rather than from a property key
        // read here.
        jTextHTTP.setText(Integer.toString(Main.portHttp));
        jTextHTTPS.setText(Integer.toString(Main.portHttps));

        // One stored domain fills both domain fields, so whichever mail path the user takes shows
        // it.
        String mdomain = prop.getProperty("Mail.Domain");
        jTextMailDomainWStandalone.setText(mdomain);
        jTextMailDomainWExternal.setText(mdomain);

        // When Main.propertiesReadFromPre31Version is set, the forward host is read from
        // Mail.SMTP.host; otherwise it comes from Mail.EmbeddedServer.SMTPForwardHost.
        if (Main.propertiesReadFromPre31Version) {
            jTextExternalSMTP.setText(prop.getProperty("Mail.SMTP.host"));
        } else {
            jTextExternalSMTP.setText(prop.getProperty("Mail.EmbeddedServer.SMTPForwardHost"));
        }

        // Each enumerated name is appended to the authorizeRelay prefix to read one stored relay
        // address.
        java.util.Enumeration e = prop.listPropertyNames("Mail.EmbeddedServer.authorizeRelay.");
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String val = prop.getProperty("Mail.EmbeddedServer.authorizeRelay." + name);
            // A trailing dot marks a subnet and is dropped for display; for example 192.168.0. is
            // listed as 192.168.0.
            if (val.charAt(val.length() - 1) == '.') { //ends with '.' -> subnet
                listModelMailRelay.addElement(val.substring(0, val.length() - 1));
            } else {
                listModelMailRelay.addElement(val);
            }
        }

        // Pre31 property files use the older keys, read without a default. The newer keys default
        // to true when absent, so a file lacking them selects full mail use.
        boolean useEmbedded = Main.propertiesReadFromPre31Version ? prop.getPropertyBoolean("Mail.EmbeddedServer.use") :
                prop.getPropertyBooleanWDefault("Mail.EmbeddedServer.useSMTPIn", true);
        boolean allowWebMailDelivery = Main.propertiesReadFromPre31Version ? prop.getPropertyBoolean("Mail.SMTP.use") :
                prop.getPropertyBooleanWDefault("Mail.Webmail.allowExternalDelivery", true);
        // Blocked external delivery takes priority and selects internal only. Otherwise, no
        // embedded server selects the external-server choice. Otherwise full use is selected, and
        // the stored POP3 flag also decides the mail-clients radio.
        if (!allowWebMailDelivery) {
            jRadioButtonMailInternalOnly.setSelected(true);
        } else if (!useEmbedded) {
            jRadioButtonMailNo.setSelected(true);
        } else { //default
            jRadioButtonMailFull.setSelected(true);
            if (prop.getPropertyBoolean("Mail.EmbeddedServer.usePOP3")) {
                jRadioButtonMailClientsYes.setSelected(true);
            } else {
                jRadioButtonMailClientsNo.setSelected(true);
            }
        }

        jCheckBoxXMPPWeb.setSelected(prop.getPropertyBooleanWDefault("Messenger.WebConnector.use", true));
        // Port values stay as strings, falling back to 5222 and 5223 when the properties are
        // missing.
        jTextXMPP.setText(prop.getPropertyString("Messenger.PlainConnector.port", "5222"));
        jTextXMPPS.setText(prop.getPropertyString("Messenger.SSLConnector.port", "5223"));

        //initialize Language combo
        for (int l = 0; l < Main.availableLanguages.length; l++) {
            // Items are added in row order so the selected index maps back to the same row. If no
            // code equals Main.defaultLanguage, the combo keeps the first item added, which
            // JComboBox selects automatically.
            String lcode = Main.availableLanguages[l][0];
            String lname = Main.availableLanguages[l][1];
            jComboBoxLanguage.addItem(lname);
            if (lcode.equals(Main.defaultLanguage)) {
                jComboBoxLanguage.setSelectedItem(lname);
            }
        }
        //initialize spelling checker Language combo
        for (int l = 0; l < Main.availableSpellLanguages.length; l++) {
            // In this table the columns are reversed compared with availableLanguages: column 1 is
            // the code compared with Main.defaultSpellLanguage, and column 0 is the name shown.
            String lcode = Main.availableSpellLanguages[l][1];
            String lname = Main.availableSpellLanguages[l][0];
            jComboBoxSpellLanguage.addItem(lname);
            if (lcode.equals(Main.defaultSpellLanguage)) {
                jComboBoxSpellLanguage.setSelectedItem(lname);
            }
        }

        //initialize Timezone combo
        java.util.TimeZone defaultTimezone = Main.detectTimezone();
        // tzones is filled in the same loop order as the combo items, which is what lets doFinish
        // index into it with the combo's selected index.
        tzones = java.util.TimeZone.getAvailableIDs();
        for (int t = 0; t < tzones.length; t++) {
            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(tzones[t]);
            // The display name comes from TimeZone.getDisplayName() in the default locale, and the
            // ID is prefixed so entries with the same display name stay distinguishable.
            jComboBoxTimeZone.addItem(tz.getID() + " : " + tz.getDisplayName());
            // Only the zone equal to the one Main.detectTimezone returned is preselected; if none
            // matches, the first zone added stays selected.
            if (tz.equals(defaultTimezone)) {
                jComboBoxTimeZone.setSelectedItem(tz.getID() + " : " + tz.getDisplayName());
            }
        }

        // All comes first and is selected, so it stays the choice unless a listed address equals
        // Main.httpInterface.
        jComboBoxHTTPInterface.addItem("All");
        jComboBoxHTTPInterface.setSelectedIndex(0);
        String[] ips = Main.getAvailableNetworkInterfaces();
        for (int i = 0; i < ips.length; i++) {
            jComboBoxHTTPInterface.addItem(ips[i]);
            // Main.httpInterface is checked for null first because it is absent when the server
            // binds to all interfaces.
            if (Main.httpInterface != null && Main.httpInterface.equals(ips[i])) //select
            {
                jComboBoxHTTPInterface.setSelectedItem(ips[i]);
            }
        }
    }

    //Add relay
    void jButtonAddRelay_actionPerformed(ActionEvent e) {
        String txt = jTextMailRelayAddresses.getText();
        // Only addresses accepted by Main.checkRelayAddress are added. Duplicates are not
        // filtered. The field is cleared only on success, so a rejected entry remains for
        // correction.
        boolean ok = Main.checkRelayAddress(txt);
        if (ok) {
            listModelMailRelay.addElement(jTextMailRelayAddresses.getText());
            jTextMailRelayAddresses.setText("");
        } else {
            new MsgBoxDialog(this, "Error", "Please input a valid IP address or subnet<br>Ex: 192.168.0.1 or 192.168.0", true, false).setVisible(true);
        }
    }

    //remove relay
    void jButtonRemoveRelay_actionPerformed(ActionEvent e) {
        // −1 means nothing is selected, in which case nothing is removed.
        int index = jListMailRelays.getSelectedIndex();
        if (index >= 0) {
            listModelMailRelay.remove(index);
        }
    }

    //update gui based on instant messaging  checkbox
    void jCheckBoxEnableXMPP_itemStateChanged(ItemEvent e) {
        // Reads the new state from the event rather than from the checkbox. For example,
        // unchecking gives DESELECTED and disables the HTTP box and both port fields; their
        // contents remain and are still checked and saved.
        boolean enabled = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
        jCheckBoxXMPPWeb.setEnabled(enabled);
        jTextXMPP.setEnabled(enabled);
        jTextXMPPS.setEnabled(enabled);
    }
}
