import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MailSyncClient{
  protected static Integer lock=new Integer(0);
  //connection to the server
  protected ServletClient connection=null;
  private FieldTokenizer reader=null;
  protected String errorMessage=null;      //an error message, initially null
  protected int newEmailCount=0;
  protected int newTextCount=0;
  protected int newImCount=0;
  protected int newLocalCount=0;
  protected boolean authFailed=false;
  protected String autoDivertAddress=null;
  protected String divertStatus=null;
  protected String divertError=null;
  protected String fullDivertAddress=null;
  protected String fullDivertError=null;

  //class constructor
  protected MailSyncClient(){
    connection=new ServletClient();
  }

  private void initReader(){
    reader=new FieldTokenizer(connection.responseText,'\n');
  }

  private void initRecordReader(){
    reader=new FieldTokenizer(connection.responseText,(char)30);
  }

  //search for a value in a given field
  protected Vector searchMail(int type, String from, String to, String subject, String messageText, String records){
    synchronized(lock){

    //build the protocol string
    String body="1.0\n"+
                AppState.userName+"\n"+
                AppState.password+"\n"+
                Integer.toString(type)+"\n"+
                from+"\n"+
                to+"\n"+
                subject+"\n"+
                messageText+"\n"+
                records+"\n"+
                "\n";

    //if sync was cancelled, return
    if(Berg.controller.taskCancelled)
      return null;

    //connect to the server
    connection.request("search",body);
    initReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK"))
      return null;

    //get element names
    Vector searchResults=new Vector();
    String nextLine=reader.nextToken();
    if(nextLine.equals("NOT FOUND"))
      return null;

    while((nextLine!=null)&&(!nextLine.equals("")))
    {
      FieldTokenizer tokens=new FieldTokenizer(nextLine,'\t');
      StringHolder st = new StringHolder();

      String rec=tokens.nextToken();
      String lastName=tokens.nextToken();
      String firstName=tokens.nextToken();
      String nickName=tokens.nextToken();
      String email=tokens.nextToken();
      //skip the remaining fields
      tokens.nextToken();
      tokens.nextToken();
      tokens.nextToken();
      tokens.nextToken();
      tokens.nextToken();

      st.first = rec;
      st.second = lastName;
      st.third = firstName;
      st.fourth = nickName;
      st.fifth = email;

      searchResults.addElement(st);

      nextLine=reader.nextToken();
    }//end while

    //return results
    return searchResults;
    }//end critical
  }

  private String buildFlagLines() {
    String flagLines = "";
    RecordStoreFields rs=RecordStoreFields.openMsStore();
    rs.startEnumeration();
    while(rs.nextRecord()!=null){
      String kind=rs.getField(2);
      if(kind.equals("1")||kind.equals("2")){
        String messageId=rs.getField(6);
        String status=rs.getField(1);
        String seen=rs.getField(3);
        String flagged=rs.getField(4);
        int flags=(seen.equals("1") ? 1 : 0)+(flagged.equals("1") ? 2 : 0);
        String action="";
        if(status.equals("2")) action="2";
        else if(status.equals("1")) action="0";
        else action="1";
        //add it into messages
        flagLines = flagLines + action + "\t" + kind + "\t" + messageId + "\t" + Integer.toString(flags) + "\n";
      }
    }//end while
    rs.endEnumeration();
    rs.close();
    return flagLines;
  }

  private String buildImAckLine() {
    String imAckLine = "";
    if(AppState.lastImId.length()>0){
      imAckLine="2\t4\t"+AppState.lastImId+"\t1"+"\n";
    }
    return imAckLine;
  }
  //synchronize the mail data
  protected boolean syncMail(int numRecvMessages, String toChange){
    synchronized(lock){
    //reset the counters
    newEmailCount=0;
    newTextCount=0;
    newImCount=0;
    newLocalCount=0;
    String responseStatus = null;
    int imReceived=0;
    String lastImId=null;

    //build the protocol string
    String clientID=Berg.clientVersion+" "+Berg.clientLanguage;

    String tmp = "";
    tmp = "1.0\t" + "Midlet Mailclient "+clientID+"\n" +
            AppState.userName+"\n" +
            AppState.password+"\n";

    String outMsg;
    String flagLines = "";
    String imAckLine = "";
    String reqMode="receive_st2";
    int startPos=0;
    int pageSize=1536;
    if(toChange==null){
      if(numRecvMessages!=82){
        flagLines = buildFlagLines();
      }
      imAckLine = buildImAckLine();

      tmp = tmp + reqMode + "\t"+Integer.toString(numRecvMessages)+"\n" +
                  AppState.userEmail+"\n" +
                  Integer.toString(pageSize)+"\t"+Integer.toString(startPos)+"\n" +
                  flagLines +
                  imAckLine+"\n";

      outMsg=tmp+"\n";

    }else{
      reqMode="recv_full_msg";
      numRecvMessages=8;
      tmp = tmp + reqMode + "\n" +
                  toChange+"\n"+
                  ""+"\n";

      outMsg=tmp+"\n";
    }

    //if sync was cancelled, return
    if(Berg.controller.taskCancelled)
      return false;

    //connect to the server
    connection.request("syncmail",outMsg);
    initReader();

    //get status
    responseStatus=reader.nextToken();
    if(!responseStatus.startsWith("OK"))
      return false;

    //get senders from sender_list if needed
    String senderList=AppState.senderList;
    if((numRecvMessages&32)==32)
      senderList=reader.nextToken().replace('\t', ',');

    //get userID from userID_list if needed
    String userEmail=AppState.userEmail;
    if((numRecvMessages&8)==8){
      String string=reader.nextToken();
      FieldTokenizer tokens=new FieldTokenizer(string,'\t');
      userEmail=tokens.nextToken();
    }

    RecordStoreFields rs=RecordStoreFields.openMsStore();
    try{

    //if we need to mark a message as read
    if(toChange!=null)
      rs.removeValuePair(6,toChange,2,"2");

    //keep reading messages while there are any
    String string=null;
    while(((string=reader.nextToken())!=null)&&(!string.startsWith("END"))&&(!string.equals(""))){
      int flg=0;

      //default values
      String fromAddress="";
      String timestamp="";
      String userID="";
      String receiver="";
      String firstName="";
      String familyName="";
      String nickname="";
      String si="";
      String subject="";
      String text="";
      String imCode="0";
      String imTxt="";
      String synotes="";
      String si3="";
      String synamount="";
      String dname = null;
      String sname = null;
      String otherRecipients = "0";

      //get first message token
      FieldTokenizer tokens=new FieldTokenizer(string,'\t');
      String action=tokens.nextToken();
      String kind=tokens.nextToken();
      String messageId=tokens.nextToken();
      String flags=tokens.nextToken();

      String partial = tokens.nextToken();
      if (partial == null)
        partial="0";

      try{
        flg=Integer.parseInt(flags);
      }catch(NumberFormatException e){}
      String seen=(flg&1)==0?"0":"1";
      String flagged=(flg&2)==0?"0":"1";

      //if delete message
      if(action.equals("2"))
        rs.removeValuePair(6,messageId,2,kind);
      else if(action.equals("0")){
        //if messages read
        if(rs.hasValuePair(6,messageId,2,kind)){
          rs.setFieldValue(3,seen);
          rs.setFieldValue(4,flagged);
          rs.setFieldValue(1,"0");
          rs.saveFields();
        }
      }else if(action.equals("1")){
        //keep reading lines while there are any
        string=reader.nextToken();
        String line=null;
        FieldTokenizer fields=new FieldTokenizer(string,'\t');
        while((line=fields.nextToken())!=null){
          int field=-1;
          try{
            field=Integer.parseInt(line);
          }catch(NumberFormatException e){}
          String data=fields.nextToken();
          switch(field){
            case 1024:
              firstName=data;
              break;
            case 1025:
              familyName=data;
              break;
            case 1026:             //nickname
              nickname=data;
              break;
            case 1040:
              si=data;
              break;
            case 1056:
              fromAddress=data;
              break;
            case 1057:
              receiver=data;
              break;
            case 1536:
              userID=data;
              break;
            case 1537:
              timestamp=data;
              break;
            case 1540:
              synamount=data;
              break;
            case 1543:
              otherRecipients=data;
              break;
            case 1850:
              imCode=data;
              break;
            case 1851:
              imTxt=data;
              break;
            case 1852:
              synotes=data;
              break;
            case 1853:
              si3=data;
              break;
          }
        }

        //if it is an instant message
        if(kind.equals("4")){
          lastImId=messageId;
          imReceived=1;
          int imCodeValue;
          try{imCodeValue=Integer.parseInt(imCode);}catch(NumberFormatException e){imCodeValue=0;}
          //check if it's error 1
          if((imCodeValue&1)==1){
            text="The next IM could not be delivered:\n";
          }
        }else{
          //if it is an email
          if(kind.equals("2")){
            si3=fromAddress;
          }

          //try to get a meaningful full name
          String fullName;
          if(familyName.length()>0&&firstName.length()>0) fullName=familyName+", "+firstName;
          else if(familyName.length()>0||firstName.length()>0) fullName=familyName+firstName;
          else fullName="";

          //try to get a meaningful display name
          if(nickname.length()>0&&fullName.length()>0) dname=nickname+" ("+fullName+")";
          else if(nickname.length()>0||fullName.length()>0) dname=nickname+fullName;
          else if(imTxt.length()>0) dname=imTxt;
          else if(si.length()>0) dname=si;
          else dname=si3;

          //try to get a meaningful short name
          if(nickname.length()>0) sname=nickname;
          else if(familyName.length()>0&&firstName.length()>0) sname=firstName+" "+familyName;
          else if(familyName.length()>0||firstName.length()>0) sname=firstName+familyName;
          else if(imTxt.length()>0) sname=imTxt;
          else if(si.length()>0) sname=si;
          else sname=si3;
        }//end if

        //read the subject lines
        while((line=reader.nextToken())!=null&&(!line.equals("."))){
          if(subject.length()>0)
            subject+="\n";
          subject+=line;
        }

        //read the second text block
        while((line=reader.nextToken())!=null&&(!line.equals(".")))
        {
          if(text.length()>0)
          text+="\n";
          text+=line;
        }

        if(kind.equals("4")){
          MessageEntry entry=new MessageEntry();
          entry.contact=userID;
          entry.text=text;
          entry.read=false;
          entry.outgoing=false;
          //add the new message
          synchronized(AppState.lock){
            AppState.messages.addElement(entry);
            if(AppState.addresses.contains(userID)){
              if(AppState.isLocalNumber(userID))
                newLocalCount++;
              else
                newImCount++;
            }//end if
          }
        }else{
          //add values to the message store
          rs.appendMessage(kind,
                             messageId,
                             userID,
                             receiver,
                             timestamp,
                             subject,
                             text,
                             sname,
                             dname,
                             si3,
                             synotes,
                             si,
                             seen,
                             flagged,
                             synamount,
                             partial,
                             otherRecipients);

          if(kind.equals("2")){
            if(AppState.isLocalNumber(userID))
              newLocalCount++;
            else
              newEmailCount++;
          }else if(kind.equals("1")){
            if(AppState.isLocalNumber(userID))
              newLocalCount++;
            else
              newTextCount++;
          }
        }
      }//end if
    }//end while

    //check for special messages from the server
    FieldTokenizer tokens=new FieldTokenizer(string,'\t');

    if("END".equals(tokens.nextToken())){
      String code=tokens.nextToken();
      if(code!=null){
        if(code.equals("2"))
          errorMessage="Not all diverted accounts have been synchronized this time.";
        else if(code.equals("3"))
          errorMessage="Email quota exceeded: delete messages to continue receiving";
      }
    }

    if(numRecvMessages!=82&&toChange==null){
      rs.removeValue(1,"2");
      rs.replaceValue(1,"0");
    }

    }finally{
    //close the message store
    if(rs!=null){
      rs.close();
      rs=null;
    }
    }
    //save user email, sender list and last IM id if changed
    if(AppState.userEmail!=userEmail||AppState.senderList!=senderList||imReceived!=0){
      RecordStoreFields cnf=RecordStoreFields.openCnfStore();
      if(AppState.userEmail!=userEmail){
        cnf.addOrUpdate("8",userEmail);
        AppState.userEmail=userEmail;
      }
      if(AppState.senderList!=senderList){
        cnf.addOrUpdate("15",senderList);
        AppState.senderList=senderList;
      }
      if(imReceived!=0){
        AppState.lastImId=lastImId;
        cnf.addOrUpdate("9",lastImId);
        AppState.updateUnreadCounts();
      }
      cnf.close();
      cnf=null;
    }
    return true;
    }//end critical
  }

  //send a message
  protected boolean sendMessage(String messageType, String destinationAddress, String ccAddress, String subject, String body, String messageID){
    String receiver=null;

    synchronized(lock){
    if(messageType.equals("11")){
      receiver="";
      if(destinationAddress!=null&&destinationAddress.length()>0){
        FieldTokenizer tokens=new FieldTokenizer(destinationAddress,'\n');
        String token=null;
        while((token=tokens.nextToken())!=null){
          if(token.length()>0){
            if(receiver.length()>0)
              receiver+="\t";
            receiver+="5\t"+token;
          }
        }
      }//end if
      if(ccAddress!=null&&ccAddress.length()>0){
        FieldTokenizer tokens=new FieldTokenizer(ccAddress,'\n');
        String token=null;
        while((token=tokens.nextToken())!=null){
          if(token.length()>0){
            if(receiver.length()>0){receiver+="\t";}
            receiver+="6\t"+token;
          }
        }
      }//end if
    }else{
      String aux = RecordStoreFields.sanitize(ccAddress);
      //add to the required string
      receiver=destinationAddress+"\t"+aux;
    }
    String messageOrder="";
    if(messageID!=null&&messageID.length()>0)
      if(messageType.equals("2")||messageType.equals("11"))
        messageOrder="\t"+messageID;

    String outMsg="";
    String flags="0";
    String tmp="1.0\n" +
               AppState.userName+"\n" +
               AppState.password+"\n" +
               "send"+"\n" +
               flags+messageOrder+"\n" +
               messageType+"\n" +
               receiver+"\n" +
               ""+"\n" +
               subject+"\n" +
               ".\n" +
               body+"\n" +
               ".\n" +
               ""+"\n" +
               ""+"\n";

    outMsg=tmp;

    //if sync was cancelled, return
    if(Berg.controller.taskCancelled)
      return false;

    //connect to the server
    connection.request("syncmail",outMsg);
    initReader();

    //get status
    return reader.nextToken().indexOf("OK")!=-1;
    }//end critical
  }

  //method which retrieves presence information
  protected boolean syncPresence(){
    synchronized(lock){
    Vector keys=null,names=null,statuses=null,counts=null;
    String keepOnline="false";
    String outMsg="1.0\n" +
                  AppState.userName+"\n" +
                  AppState.password+"\n" +
                  keepOnline+"\n" +
                  ""+"\n" +
                  ""+"\n";

    //if sync was cancelled, return
    if(Berg.controller.taskCancelled)
      return false;

    //connect to the server
    connection.request("presence",outMsg);
    initReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK"))
      return false;

    //try to create the contact vectors
    int infoSize=25;
    keys=new Vector(infoSize);
    names=new Vector(infoSize);
    statuses=new Vector(infoSize);
    counts=new Vector(infoSize);

    //read the rest of the answer
    String line=null;
    while((line=reader.nextToken())!=null&&!line.startsWith("END")){
      String num="",count="0",pres="",nickname="",name="";

      //split fields
      FieldTokenizer fields=new FieldTokenizer(line,'\t');
      num=fields.nextToken();
      fields.nextToken();
      pres=fields.nextToken();
      nickname=fields.nextToken();
      name=fields.nextToken();
      if(nickname.length()==0)
        nickname=name;

      //try to get old count
      try{
        int index=AppState.addresses.indexOf(num);
        if(index!=-1)
          count=(String)AppState.unreadCounts.elementAt(index);
      }catch(Exception e){}

      //add element to presence vectors
      keys.addElement(num);
      names.addElement(nickname);
      statuses.addElement(pres);
      counts.addElement(count);
    }
      synchronized(AppState.lock){
      //overwrite presence vectors
      AppState.addresses=keys;
      AppState.displayNames=names;
      AppState.statuses=statuses;
      AppState.unreadCounts=counts;
      }

    //notify listeners
    AppState.updateUnreadCounts();

    AppState.lastFetch=new java.util.Date();
    return true;
    }//end critical
  }

  //synchronize recipient lists
  protected boolean syncRecipients(String userID){
    synchronized(lock){
    //build the protocol string
    String outMsg="1.0\n" +
                  AppState.userName+"\n" +
                  AppState.password+"\n" +
                  "recv_recipients"+"\n" +        //type
                  userID+"\n" +
                  ""+"\n"+
                  "";


    //if sync was cancelled, return
    if(Berg.controller.taskCancelled)
      return false;

    //connect to the server
    connection.request("syncmail",outMsg);
    initReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK"))
      return false;

    //read the rest of the answer
    String to=reader.nextToken().replace('\t','\n');
    String cc=reader.nextToken().replace('\t','\n');
    if(to.equals("")||to.equals(""))
      to="";
    if(cc.equals("")||cc.equals(""))
      cc="";

    //copy answer in origin
    Berg.controller.toRecipients=to;
    Berg.controller.ccRecipients=cc;

    //check if it was a reply
    RecordStoreFields rs=RecordStoreFields.openMsStore();
    if(rs.hasValuePair(6,userID,2,"2")){
      //fill the fields
      rs.setFieldLocal(10,to);
      rs.setFieldLocal(11,cc);
      rs.saveFields();
    }
    rs.close();

    //success
    return true;
    }//end critical
  }

  protected String getConnectionError(){
    //decode the response
    authFailed=connection.responseText.startsWith("ERROR\t-2\t")||
                     connection.responseText.startsWith("ERROR"+(char)31+"-2"+(char)31);

    if(authFailed)
      return "Your password is wrong. You can change it in the menu 'My personal info'";
    else
      return "Connection not available, please try later";
  }

  //method for contacts synchronization
  protected boolean syncContacts(){
    synchronized(lock){
    boolean status=false;
    boolean DBG=AppState.debugMode;
    String AppID=AppState.appId;
    String newAppID=null;

    //open the contacts record store
    RecordStoreFields rs=RecordStoreFields.openCntStore();
    try{
      StringBuffer deletedList=new StringBuffer(200);   //deleted ids list
      StringBuffer newIDs=new StringBuffer(200);   //ids list
      StringBuffer contactsList=new StringBuffer(1500);  //records list
      String dirtyRecordIds="";//indexes to change

      //read information from the record store
      String dirtyFlag;    //indicates if the record is dirty
      String uID;

      //hash table mapping uID to the internal record id
      Hashtable recordIds=new Hashtable(47);
      rs.startEnumeration();
      while(rs.nextRecord()!=null)
      {
        dirtyFlag=rs.getField(1);
        uID=rs.getField(2);
        if(dirtyFlag.equals("2")){   //if the element is deleted
          //add uID into the newIDs list when it's not new
          if(!uID.startsWith("-")){
            if(newIDs.length()!=0)newIDs.append(",");
            newIDs.append(uID);
          }
          //and add internalID into deletedlist
          deletedList.append(rs.getField(0)).append(",");
        }else{    //if element is not deleted
          //and add uID with internalID into the table
          recordIds.put(rs.getField(2),rs.getField(0));
          if(uID.equals("0")){
            //if element is dirty
            if(dirtyFlag.equals("1")){
              //add the record into new contact list
              contactsList.append(rs.currentValue).append((char)30);
              dirtyRecordIds+=rs.getField(0)+",";
            }
          }else{
            //if element is dirty
            if(dirtyFlag.equals("1")){
              //add the record into new contact list
              contactsList.append(rs.currentValue).append((char)30);
              dirtyRecordIds+=rs.getField(0)+",";
            }
          }
        }//end else
      }//end while
      rs.endEnumeration();

      //build the protocol string
      StringBuffer buffer=new StringBuffer(2000);
      buffer.append(Berg.clientVersion)
            .append((char)30)
            .append(Berg.clientLanguage)
            .append((char)30)
            .append(AppState.userName)
            .append((char)30)
            .append(AppState.password)
            .append((char)30)
            .append(AppID)
            .append((char)30)
            .append("1")          //version
            .append((char)30)
            .append(newIDs)        //newIDs
            .append((char)30)
            .append(contactsList)    //contactsList
            .append((char)30);

      //if sync has been cancelled, return false
      if(Berg.controller.taskCancelled)
        return false;

      //connect to the server
      connection.request("scontacts",buffer.toString());
      buffer=null;
      initRecordReader();

      //get status
      String statusRet=reader.nextToken();
      if(statusRet.startsWith("OK")){
        //get newAppID
        newAppID=reader.nextToken();

        //1.clear deleted contacts
        if(deletedList.length()!=0){
          FieldTokenizer deletedTable=new FieldTokenizer(deletedList.toString(),',');
          String currentDeleted;
          while((currentDeleted=deletedTable.nextToken())!=null){
            if(currentDeleted.length()!=0){
              try{
                rs.deleteRecord(Integer.parseInt(currentDeleted));
              }catch(NumberFormatException e){}
            }
          }
        }

        //2.delete the records listed by the server
        String victims=reader.nextToken();
        if(victims.length()!=0){
          FieldTokenizer victim=new FieldTokenizer(victims,',');
          String dead;
          String record;
          while((dead=victim.nextToken())!=null){
            record=(String)recordIds.get(dead);
            if(record!=null&&record.length()!=0){
              try{
                rs.deleteRecord(Integer.parseInt(record));
              }catch(NumberFormatException e){}
            }
          }
        }

        //3.update records changed by the server
        String tempList=reader.nextToken();
        if(tempList.length()!=0){
          FieldTokenizer tempTokens=new FieldTokenizer(tempList,',');
          String tempKey,localName,localPhone;
          while((tempKey=tempTokens.nextToken())!=null){
            localName=tempTokens.nextToken();
            localPhone=tempTokens.nextToken();
            //modify current internal record data
            rs.loadRecord(tempKey);
            rs.setFieldLocal(2,localName);
            rs.setFieldLocal(3,localPhone);
            rs.setFieldLocal(1,"0");
            rs.saveFields();
          }
        }

        //4.get all contacts from the response and create them as necessary
        String localIndex,newRecord;
        String newContacts;
        while((newContacts=reader.nextToken())!=null&&!newContacts.equals("")){
          FieldTokenizer tokens=new FieldTokenizer(newContacts,(char)31);
          String contactId=tokens.nextToken();
          localIndex=(String)recordIds.get(contactId);
          //add it as a new record if it is unknown
          if(localIndex==null)
            rs.addEntry((char)31+newContacts);
          else{
            //update the current record with the response data
            newRecord=localIndex+(char)31+"0"+(char)31+newContacts;
            try{
              int recordId=Integer.parseInt(localIndex);
              rs.updateRecord(recordId,newRecord);
            }catch(NumberFormatException e){};
            if(contactId.equals("0"))
              DBG=newRecord.toUpperCase().indexOf("DEBUG")!=-1;
          }
        }

        //mark all pending contacts as recorded
        if(dirtyRecordIds.length()!=0){
          FieldTokenizer tokens0=new FieldTokenizer(dirtyRecordIds,',');
          while((localIndex=tokens0.nextToken())!=null){
            if(localIndex.length()!=0){
              rs.loadRecord(localIndex);
              rs.setFieldLocal(1,"0");
              rs.saveFields();
            }
          }
        }
        status=true;

      }
    }finally{
    if(rs!=null){
      rs.close();
      rs=null;
    }
    }
    //if successfully synchronized
    if(status){
      //update user appid
      AppState.appId=newAppID;
      RecordStoreFields cnf=RecordStoreFields.openCnfStore();
      cnf.addOrUpdate("5",newAppID);

      if(AppState.debugMode!=DBG)
      {
        AppState.debugMode=DBG;
        cnf.addOrUpdate("10",DBG?"true":"false");
      }
      cnf.close();
      cnf=null;
    }
    return status;
    }//end critical
  }

  //create user
  protected String createUser(){
    synchronized(lock){
    String password=Berg.controller.passwordField.getString().trim();
    String name=Berg.controller.nicknameField.getString().trim();
    String phone="";
    if(Berg.controller.phoneField.getString().indexOf('+')!=-1){
      phone=Berg.controller.phoneField.getString().trim();
    }else{
      phone=Berg.controller.countryCodeField.getString().trim()+
            Berg.controller.phoneField.getString().trim();
    }
    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(Berg.controller.countryCodeField.getString().trim())
          .append((char)30)
          .append(Berg.controller.phoneField.getString().trim())
          .append((char)30)
          .append(password)
          .append((char)30)
          .append(name)
          .append((char)30)
          .append((char)30);

    //connect to the server
    connection.request("snewuserBerg",outMsg.toString());
    outMsg=null;
    initRecordReader();

    //decode the response
    String result=reader.nextToken();

    //if returned an error
    if(result.startsWith("ERROR")){
      FieldTokenizer tk=new FieldTokenizer(result,(char)31);
      tk.nextToken();
      tk.nextToken();
      String error=tk.nextToken();
      if(error!=null)
        return error;
      else
        return getConnectionError();
    }//end if 

    //if request was successful
    else if(result.startsWith("OK")){
      AppState.firstStart="false";
      Berg.controller.saveCredentials(phone,password,name);
      return "";
    }

    //return connection status
    else
      return getConnectionError();
    }//end critical
  }

  //get diverted contacts
  protected boolean syncDiverts(){
    synchronized(lock){
    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(AppState.userName)
          .append((char)30)
          .append(AppState.password)
          .append((char)30)
          .append((char)30);

    //connect to the server
    connection.request("sdivertslist",outMsg.toString());
    outMsg=null;
    initRecordReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK"))
      return false;

    //parse retrieved contacts and add them to the lists
    AppState.diverts.removeAllElements();
    AppState.divertLabels.removeAllElements();
    String input=null;
    while((input=reader.nextToken())!=null&&!input.equals("")){
      //split and get input
      FieldTokenizer fields=new FieldTokenizer(input,(char)31);
      AppState.diverts.addElement(fields.nextToken());
      AppState.divertLabels.addElement(fields.nextToken());
    }

    return true;
    }//end critical
  }

  //delete diverted contact
  protected boolean deleteDivert(String address){
    synchronized(lock){
    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(AppState.userName)
          .append((char)30)
          .append(AppState.password)
          .append((char)30)
          .append(address)
          .append((char)30)
          .append((char)30);


    //connect to the server
    connection.request("sdeletedivert",outMsg.toString());
    outMsg=null;
    initRecordReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK"))
      return false;

    return true;
    }//end critical
  }

  //call diverter page to setup AutoDivert
  protected boolean createAutoDivert(){
    synchronized(lock){
    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    AppController app=Berg.controller;
    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(AppState.userName)
          .append((char)30)
          .append(AppState.password)
          .append((char)30)
          .append(app.emailAccountField.getString().trim())
          .append((char)30)
          .append(app.emailPasswordField.getString().trim())
          .append((char)30)
          .append((char)30);

    //connect to the server
    connection.request("snewdivertauto",outMsg.toString());
    outMsg=null;
    initRecordReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK")){
      divertStatus="0";
      divertError=getConnectionError();
      return false;
    }

    //read response
    boolean success=false;
    success=reader.nextToken().equals("1");
    if(success)
      autoDivertAddress=reader.nextToken();
    else{
      divertError=reader.nextToken();
      divertStatus=reader.nextToken();
    }

    if(!reader.nextToken().equals("")){
      success=false;
      divertStatus="0";
      divertError=getConnectionError();
    }

    return success;
    }//end critical
  }

  //call diverter page to setup FullDivert
  protected boolean createFullDivert(){
    synchronized(lock){
    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    AppController app=Berg.controller;
    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(AppState.userName)
          .append((char)30)
          .append(AppState.password)
          .append((char)30)
          .append(app.serverEmailField.getString().trim())
          .append((char)30)
          .append(app.serverPasswordField.getString().trim())
          .append((char)30)
          .append(app.protocol.toLowerCase())
          .append((char)30)
          .append(app.serverPortField.getString().trim())
          .append((char)30)
          .append(app.serverHostField.getString().trim())
          .append((char)30)
          .append(app.serverUserField.getString().trim())
          .append((char)30)
          .append((char)30);

    //connect to the server
    connection.request("snewdivertfull",outMsg.toString());
    outMsg=null;
    initRecordReader();

    //get status
    String status=reader.nextToken();
    if(!status.startsWith("OK")){
      fullDivertError=getConnectionError();
      return false;
    }

    //read response
    boolean success=false;
    success=reader.nextToken().equals("1");
    if(success)
      fullDivertAddress=reader.nextToken();
    else{
      fullDivertError=reader.nextToken();
    }

    if(!reader.nextToken().equals("")){
      success=false;
      fullDivertError=getConnectionError();
    }

    return success;
    }//end critical
  }

  //notify the server that the client is exiting
  protected void sendExit(){
    String exitType=Berg.controller.syncRequested?"128":"0";
    Berg.controller.syncRequested=false;

    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(AppState.userName)
          .append((char)30)
          .append(AppState.password)
          .append((char)30)
          .append(exitType)
          .append((char)30)
          .append((char)30);

    //connect to the server
    connection.request("sexit",outMsg.toString());
    //discard result
    outMsg=null;
  }

  //fetch a public image from the servlet
  protected Image getPublicImage(String pictureType){
    synchronized(lock){
    //build the protocol string
    StringBuffer outMsg=new StringBuffer(200);

    outMsg.append(Berg.clientVersion)
          .append((char)30)
          .append(Berg.clientLanguage)
          .append((char)30)
          .append(AppState.userName)
          .append((char)30)
          .append(AppState.password)
          .append((char)30)
          .append(ScreenCanvas.getScreenWidth())
          .append((char)30)
          .append(ScreenCanvas.getScreenHeight())
          .append((char)30)
          .append(pictureType)
          .append((char)30)
          .append((char)30);

    //connect to the servlet
    connection.requestWithFallback("sgetpublicimage",outMsg.toString(),true);

    //discard the old object reference
    outMsg=null;

    //create the image
    Image image=null;
    try{image=Image.createImage(connection.responseBytes,0,connection.responseBytes.length);
    }catch(Exception e){
    if(AppState.debugMode)
      ServletClient.log.append("Exception creating image: ").append(e.toString()).append(" = ").append(e.getMessage());
    }
    
    connection.responseBytes=null;
    return image;
    }//end critical
  }

}
