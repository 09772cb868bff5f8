/*
 * Bootstraps the MIDlet and keeps its shared state in static fields that other classes read
 * directly, such as the current screen, the controller, the charset flags and the client version
 * and language strings. The constructor first probes which character encodings the device can
 * produce and builds the Accept-Charset list, then derives the version and language strings from
 * JAD properties, creates the AppController, loads saved settings and lets a ServerHost JAD
 * property override the stored host. startApp chooses between the welcome flow and the main menu
 * from AppState.firstStart. destroyApp stops the controller's poller, clears the static references
 * and saves settings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Berg extends MIDlet {

    // Client Version
    protected static String clientVersion = "";
    // Client default language
    protected static String clientLanguage = "en-US-GetJarSex";
    // App name
    protected static String appName = "Zentrova";
    // The Instance
    protected static Berg instance=null;

    /**
     * Single controller created in the constructor before settings load; destroyApp sets it to
     * null.
     */
    protected static AppController controller=null;
    /**
     * Set by NavigationForm.showScreen and showAlert, and read by the NavigationForm constructor
     * as that form's back screen.
     */
    protected static Screen currentScreen=null;
    protected static MenuScreen currentPanel=null;

    protected static Image iconLong=null;
    protected static Image imageR=null;
    protected static Image imageU=null;
    protected static Image imageI=null;
    protected static Image imageO=null;
    protected static Image imageN=null;
    protected static Image imageA=null;
    protected static Image imageB=null;

    //Character Encodings
    protected static String defaultEncoding="";
    /**
     * Comma-separated list that ServletClient sends as Accept-Charset; starts as the platform
     * default and, when UTF-8 works, becomes "UTF-8, " followed by that default.
     */
    protected static String acceptCharset="";
    /**
     * ServletClient resets this to false, and narrows acceptCharset back to the default, if UTF-8
     * encoding later fails during a request.
     */
    protected static boolean utf8Supported=false;

    // Commands
    protected static Command
        exitCommand             = new Command("Exit"  	       ,  Command.EXIT  , 1 ),
        backCommand             = new Command("Back"           ,  Command.BACK  , 1 ),
        noCommand               = new Command("No           "  ,  Command.BACK  , 1 ),
        cancelCommand           = new Command("Cancel"         ,  Command.BACK  , 1 ),
        cancelAlertCommand      = new Command("Cancel"         ,  Command.CANCEL      , 1 ),
        okCommand               = new Command("Ok"             ,  Command.OK    , 1 ),
        yesCommand              = new Command("Yes"            ,  Command.OK    , 1 ),
        continueCommand         = new Command("Continue"       ,  Command.OK    , 1 ),
        saveCommand             = new Command("Save"           ,  Command.OK    , 1 ),
        searchCommand           = new Command("Search"         ,  Command.OK    , 1 ),
        writeCommand            = new Command("Write"          ,  Command.OK    , 1 ),
        sendCommand             = new Command("Send"           ,  Command.OK    , 1 ),
        refreshCommand          = new Command("Refresh"        ,  Command.HELP  , 3 ),
        addBuddyCommand         = new Command("Add a buddy"    ,  Command.SCREEN, 4 ),

        newCommand              = new Command("New"            ,  Command.SCREEN, 1 ),
        editCommand             = new Command("Edit"           ,  Command.SCREEN, 2 ),
        readCommand             = new Command("Read"           ,  Command.SCREEN, 1 ),
        searchMailCommand       = new Command("Search"         ,  Command.SCREEN, 6 ),
        replyCommand            = new Command("Reply"          ,  Command.SCREEN, 1 ),
        replyAllCommand         = new Command("Reply All"      ,  Command.SCREEN, 2 ),
        forwardCommand          = new Command("Forward"        ,  Command.SCREEN, 3 ),
        markReadCommand         = new Command("Mark as read"   ,  Command.SCREEN, 4 ),
        otherRecipientsCommand  = new Command("Other email recipients",  Command.SCREEN, 5 ),
        moreInfoCommand         = new Command("More info"      ,  Command.SCREEN, 6 ),
        completeDownloadCommand = new Command("Complete download",  Command.SCREEN, 7 ),
        deleteCommand           = new Command("Delete"         ,  Command.SCREEN, 8 ),
        deleteAllCommand        = new Command("Delete All"     ,  Command.SCREEN, 9 ),
        contactsCommand         = new Command("Contacts (Zentrova)", Command.SCREEN, 3);



    /** Constructor */
    public Berg(){
        // The microedition.encoding system property gives the platform's default character
        // encoding.
        defaultEncoding = System.getProperty("microedition.encoding");
        acceptCharset = defaultEncoding;
        //check for UTF-8
        try{ String charsetUTF8="UTF-8"; "0".getBytes(charsetUTF8);acceptCharset=charsetUTF8+", "+acceptCharset;utf8Supported=true;} catch (Exception e){utf8Supported=false;}
        //check if others known are supported
        if (!utf8Supported){
            // Only when UTF-8 is unavailable, ISO-8859-1 through ISO-8859-16 are each tried by
            // encoding "0", and every one that does not throw is appended; if only ISO-8859-1
            // works, the list is the default followed by ", ISO-8859-1".
            for (int i=1;i<=16;i++){
                try{String charset="ISO-8859-"+i; "0".getBytes(charset);acceptCharset+=", "+charset;}catch (Exception e){}
            }
            // UTF-16 is tried last, so it ends the list when supported.
            try{ String charsetUTF16="UTF-16"; "0".getBytes(charsetUTF16);acceptCharset+=", "+charsetUTF16;}catch (Exception e){}
        }

        //create clientLanguage, adding the promoter if any
        final String promoter = this.getAppProperty("Promoter");
        // A non-empty Promoter property is appended after a '+' to the fixed language string;
        // otherwise the fixed string is used alone.
        if(promoter != null && promoter.length() > 0) {
            clientLanguage = "en-US-GetJarSex+" + promoter;
        } else {
            clientLanguage = "en-US-GetJarSex";
        }


        //create clientVersion
        String version = this.getAppProperty("MIDlet-Version");
        // A MIDlet-Version of "1.2" gives clientVersion "J1 v1.2" and appName "Zentrova v1.2"; a
        // missing or empty one gives "J1" and leaves appName unchanged.
        if((version==null)||(version.length()==0))
            version="";
        else
            version=" v"+version;
        clientVersion="J1" + version;
        appName+=version;

        //create and store instance
        Berg.instance = this;
        Berg.controller = new AppController();
        try{
            // Any failure while loading is treated as a fresh install, so startApp takes the
            // first-start path.
            AppState.loadSettings();
        }catch (Exception e){
            //assumes its the first time opened after installation, so no records yet, and no settings file
            AppState.firstStart="true";
        }
        // Applied after loadSettings, so a non-empty ServerHost JAD property wins over a saved
        // host.
        String serverHost = this.getAppProperty("ServerHost");
        if(serverHost != null && serverHost.length() > 0)
            AppState.serverHost = serverHost;

        // Loading stops at the first image that fails, leaving that field and every later one
        // null.
        try{
            Berg.imageR=Image.createImage("/r.png");
            Berg.imageU=Image.createImage("/u.png");
            Berg.imageI=Image.createImage("/i.png");
            Berg.imageO=Image.createImage("/o.png");
            Berg.imageN=Image.createImage("/n.png");
            Berg.imageA=Image.createImage("/a.png");
            Berg.imageB=Image.createImage("/b.png");
            Berg.iconLong=Image.createImage("/icons/I.png");
        }catch (Exception e){
        }
    }

    /** Start MIDlet. */
    public void startApp(){
        // Both are reset on every start, so the first form built afterwards gets a null back
        // screen.
        Berg.currentScreen=null;
        Berg.currentPanel=null;
        boolean firstStart = true;
        try{
            // firstStart is a String; if it is null the call throws and the catch treats it as a
            // first start.
            firstStart = AppState.firstStart.equals("true");
        }catch (Exception e){
            firstStart = true;
        }

        if (firstStart){ //if no login or sign-up has succeeded yet, let's go sign in:
            //check if Credendials are loaded in the JAD.
            String phone = this.getAppProperty("UserPhone");
            String pass = this.getAppProperty("UserPassword");
            // Both JAD credentials must be present and non-empty; otherwise only the welcome menu
            // is shown, and when they are present the password is hex-decoded and saved before
            // task 1 is started.
            if((phone == null) || (pass == null) || (phone.length()==0) || (pass.length()==0))
                controller.showWelcomeMenu();
            else{
                //save the decoded Auth String from JAD
                controller.saveCredentials(phone,controller.decodeHexString(pass),null);
                //start the task that uses these credentials
                controller.showWelcomeMenu();
                controller.startTask(1,"");
            }
        }else{ //if it's not the first time, show the main menu directly
            controller.showMainMenu();
        }
    }

    /** Pause MIDlet. */
    public void pauseApp() {
    }

    /** Destroy MIDlet. */
    public void destroyApp(boolean unconditional) {
        // Setting stopped asks the poller to end; the reference is then dropped.
        if (Berg.controller.poller!=null){
            Berg.controller.poller.stopped=true;
            Berg.controller.poller=null;
        }
        Berg.controller=null;
        Berg.currentScreen=null;
        Berg.currentPanel=null;
        Berg.instance=null;
        // Settings are saved after all static references are cleared.
        AppState.saveSettings();
    }

    public static void exitApp(){
        // A local copy is kept because destroyApp clears Berg.instance, while notifyDestroyed
        // still needs the MIDlet object.
        Berg theInstance=Berg.instance;
        theInstance.destroyApp(true);
        theInstance.notifyDestroyed();
        Berg.instance=null;
        AppState.saveSettings();
    }
}
