/*
 * Sends text parameters to a named servlet with an HTTP POST and keeps the reply in responseText,
 * or in responseBytes when raw bytes are requested. requestWithFallback first tries the stored
 * server host; if that fails it asks the fixed main host through the "sip" servlet for the current
 * host, saves that host and retries once. doRequest encodes the body, sets the headers, checks for
 * a 2xx status, reads the body and decodes it with the charset from the Content-Type header. When
 * AppState.debugMode is on, each request writes its trace to the static log.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ServletClient{

    /**
     * Shared by all instances and cleared at the start of each debug-mode request, so it holds the
     * trace of the latest request.
     */
    protected static StringBuffer log=new StringBuffer();
    /**
     * doRequest clears both results at its start; in text mode responseBytes ends as null.
     */
    protected String responseText="";
    protected byte[] responseBytes=null;

    protected boolean request(String servlet,String params){
        // Text mode: the reply is decoded into responseText.
        return requestWithFallback(servlet,params,false);
    }

    protected boolean requestWithFallback(String servlet,String params, boolean getBytes){
        //try the cached host first; if that fails, ask the main host for the current host and retry with it
        boolean ret=doRequest(true,servlet,params,getBytes);
        if (!ret){
            // The "sip" body joins clientVersion, clientLanguage and userName with char 30, and
            // the reply is split on the same separator.
            ret=doRequest(false,"sip",Berg.clientVersion+(char)30+Berg.clientLanguage+(char)30+AppState.userName,false);
            if (ret){
                FieldTokenizer ftToken=new FieldTokenizer(this.responseText, (char)30);
                String sipResponseCode=ftToken.nextToken();
                // The first reply field must start with "OK"; any other value makes the whole
                // request fail with both results cleared.
                if (!sipResponseCode.startsWith("OK")){
                    this.responseText="";
                    this.responseBytes=null;
                    return false;
                }
                String currHost=ftToken.nextToken();
                // The new host must have at least 7 characters and differ from the stored one; if
                // the reply names the host that just failed, false is returned without retrying.
                if ((currHost!=null)&&(currHost.length()>=7)&&(!currHost.equals(AppState.serverHost))){
                    AppState.serverHost=currHost;
                    RecordStoreFields store=RecordStoreFields.openCnfStore();
                    // Saved under key "16" in the config store, so the host survives a restart.
                    store.addOrUpdate("16",currHost);
                    store.close();
                    // Only one retry is made, and its result is returned.
                    ret=doRequest(true,servlet,params,getBytes);
                }else{
                    this.responseText="";
                    this.responseBytes=null;
                    return false;
                }
            }
        }
        // If the sip request itself fails, ret is false and doRequest has already cleared both
        // results.
        return ret;
    }


     private boolean doRequest(boolean useCurrentHost,String servlet,String params, boolean getBytes){
         HttpConnection conn=null;
         int bytesRead=0;
         String encName=null;
         int encName_index=-1;
         int responseCode=0;
         String responseMessage;
         String contentType;
         String contentLengthString="";
         int contentLength=-1;
         String currHost;

         // Cleared up front so that every failure path leaves no data from an earlier request.
         responseText="";
         responseBytes=null;

         long dbgTime=System.currentTimeMillis();
         boolean debug=AppState.debugMode;
         if (debug){
             this.log.setLength(0);
             this.log.append("Servlet "+servlet);
         }
         //a brand new connection goes to the main host
         if (useCurrentHost)
             currHost=AppState.serverHost;
         else
             currHost="www.zentrova.example";
         String connect="http://"+currHost+"/ZentrovaSuite4/";
         String hostHeader=currHost+":80";

         try{
            byte[] bufReq = null;
            String reqEncName = null;
            // If UTF-8 encoding throws, the flag is turned off and acceptCharset narrowed
            // globally, so this request and all later ones use the default encoding.
            if (Berg.utf8Supported){
                try{
                    bufReq = params.getBytes("UTF-8");
                    reqEncName = "UTF-8";
                }catch(Exception e){
                    Berg.utf8Supported=false;
                    Berg.acceptCharset = Berg.defaultEncoding;
                }
            }
            if (!Berg.utf8Supported){
                bufReq = params.getBytes();
                reqEncName = Berg.defaultEncoding;
            }

            conn = (HttpConnection)Connector.open(connect+servlet,Connector.READ_WRITE);

            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Host", hostHeader);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type","text/plain; charset=\""+reqEncName+"\"");
            conn.setRequestProperty("Accept-Charset",Berg.acceptCharset);
            // The length is the number of encoded bytes, not the number of characters in params.
            conn.setRequestProperty("Content-Length", ""+bufReq.length);

            conn.setRequestProperty("bver", Berg.clientVersion);
            conn.setRequestProperty("blang", Berg.clientLanguage);

            if (debug){
                this.log.append("\nReq CLenght: "+bufReq.length);
                this.log.append("\nTotal JVM/FreeMem: "+Runtime.getRuntime().totalMemory()+"/"+Runtime.getRuntime().freeMemory());
                this.log.append("\nTime2: "+(System.currentTimeMillis()-dbgTime));
            }
            OutputStream os=null;
            os = conn.openOutputStream();
            os.write(bufReq);
            os.close();
            if (debug){
                this.log.append("\nTime3: "+(System.currentTimeMillis()-dbgTime));
            }

            responseMessage = conn.getResponseMessage();
            responseCode = conn.getResponseCode();
            if (debug)
                this.log.append("\nResponse Code/Mssg: "+responseCode+"/"+responseMessage);
            // Any status outside 200–299 fails; the finally block still closes the connection.
            if ((responseCode<200)||(responseCode>299)){
                return false;
            }
            //read the charset of the response from its Content-Type header
            contentType = conn.getHeaderField("Content-Type");
            try{
                // For text/plain; charset="UTF-8" the text after "charset=" is "UTF-8" in quotes,
                // and the quotes become spaces that are trimmed away; a missing header throws
                // inside the try and leaves encName null.
                encName_index=contentType.toLowerCase().indexOf("charset=");
                if (encName_index!=-1){
                    encName = contentType.substring(encName_index+8);
                    encName = encName.replace('"',' ').trim();
                }
            }catch(Exception e){
            }
            if (debug)
                this.log.append("\nResponse CType/Charset: ["+contentType+"]/"+encName);

            // A missing or unparseable Content-Length leaves contentLength at -1.
            contentLengthString=conn.getHeaderField("Content-Length");
            try{
                if((contentLengthString!=null)&&(contentLengthString.length()!=0))
                    contentLength=Integer.parseInt(contentLengthString);
            }catch(NumberFormatException e){
            }

            int responseBodyLength=(int)conn.getLength();
            // When the header and getLength disagree, the header value is used.
            if (contentLength!=-1 && responseBodyLength!=contentLength){
                this.log.append("\nERROR: responseBodyLength!=tmpContentLength :: "+responseBodyLength+"!="+contentLength+".");
                responseBodyLength=contentLength;
            }

            if (debug)
                this.log.append("\nResponse CLenght/responseBodyLength: "+contentLengthString+"/"+responseBodyLength);

            InputStream is=null;
            StringBuffer strBuffer = null;
            int tmp;
            try{
                is = conn.openInputStream();
                boolean charsetOK=(encName!=null)&&(encName.length()!=0)&&(!encName.equals("null"));
                // Text is read byte by byte when the length is unknown or zero, or when no charset
                // was given; each byte becomes one char with no decoding, and control bytes other
                // than LF and TAB are dropped, so "a\r\nb" becomes "a\nb".
                if (!getBytes && ((responseBodyLength<=0) || (!charsetOK))){
                    //no usable length or charset: read byte by byte into a char buffer
                    strBuffer = new StringBuffer((responseBodyLength==-1)?16000:Math.min(responseBodyLength,16000));
                    while((tmp=is.read())!=-1){
                        bytesRead++;
                        //control bytes other than LF and TAB are skipped
                        if (tmp<32 && tmp!=10 && tmp!=9) continue;
                        strBuffer.append((char)tmp);
                    }
                }else{
                    //the buffer grows with the data actually received, up to the announced length,
                    //or as far as the data goes when the server announces none
                    if (responseBodyLength<0) responseBodyLength=Integer.MAX_VALUE;
                    // The buffer starts at min(length, 16000) and doubles when full without
                    // passing the announced length: for 40000 it grows 16000, 32000, 40000. A read
                    // of zero length on a full buffer returns 0 and ends the loop.
                    responseBytes = new byte[Math.min(responseBodyLength,16000)];
                    do{
                        if (bytesRead==responseBytes.length && bytesRead<responseBodyLength){
                            byte[] grown = new byte[Math.min(responseBodyLength,responseBytes.length*2)];
                            System.arraycopy(responseBytes,0,grown,0,bytesRead);
                            responseBytes = grown;
                        }
                        tmp=is.read(responseBytes,bytesRead,responseBytes.length-bytesRead);
                        if (tmp>0) bytesRead+=tmp;
                    }while(tmp>0);
                }
            }catch(Exception e){
                //keep whatever was read so far
            }finally{
                if (is!=null)
                    is.close();
            }
            // Bytes read in text mode are decoded with the announced charset unless it equals the
            // default; an unsupported charset falls back to the default.
            if (!getBytes){
                if (responseBytes==null){
                    responseText = strBuffer.toString();
                }else{
                    boolean decodingSpecificCharset=(encName!=null)&&(!encName.equals(Berg.defaultEncoding))&&(encName.length()!=0)&&(!encName.equals("null"));
                    if (decodingSpecificCharset){
                        try{
                            if (debug) this.log.append("\nDecoding using "+encName+".");
                            responseText = new String(responseBytes,0,bytesRead,encName);
                        }catch (UnsupportedEncodingException e){
                            if (debug) this.log.append("\nEXCEPTION decoding. Now using default charset.");
                            responseText = new String(responseBytes,0,bytesRead);
                        }
                    }else{
                        if (debug) this.log.append("\nDecoding using default charset.");
                        responseText = new String(responseBytes,0,bytesRead);
                    }
                    //release
                    responseBytes=null;
                }
            }

            if (debug){
                this.log.append("\nTime 6: "+(System.currentTimeMillis()-dbgTime));
                this.log.append("\nFreeMem: "+Runtime.getRuntime().freeMemory());
                if (getBytes)
                    this.log.append("\nRead Bytes/Bytes: "+bytesRead+"/"+((this.responseBytes==null)?0:this.responseBytes.length));
                else {
                    this.log.append("\nRead Bytes/Chars: "+bytesRead+"/"+this.responseText.length());
                    // Only the first 100 characters of the body are logged.
                    this.log.append("\nBody starts with:[\n"+responseText.substring(0,Math.min(this.responseText.length(),100))+"\n].");
                }
            }

            return true;
         }catch(Exception e){
            // Any failure while connecting, writing or reading headers returns false with both
            // results cleared.
            responseText="";
            responseBytes=null;
            return false;
         }finally{
             // Runs on every path, including the early return for a non-2xx status.
             if (conn!=null)
                try{
                    conn.close();
                    conn=null;
                    if (debug)
                        this.log.append("\nEND. closed OK!\n");
                }catch(Exception e){
                }
         }
     }
}
