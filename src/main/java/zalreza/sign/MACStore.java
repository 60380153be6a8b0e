/*
 * Finds a PKCS#11 token by trying a fixed series of native library configurations through the
 * SunPKCS11 provider, then serves keys, certificates and aliases from the keystore that loaded.
 * init must run first: it stores the PIN, sets provider and keyStore from the first configuration
 * whose keystore loads, and returns "success", "fail" or a passed-through error message.
 * getTableEntries reloads a keystore from that same provider, hands it to Util.getTableEntries and
 * keeps the resulting aliases. getPrivateKey, both getKeyStoreEntry overloads and getCertificate
 * read the keyStore field, so they see whatever store init or the last getTableEntries left there.
 */
package zalreza.sign;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class MACStore {
    /**
     * Type name passed to KeyStore.getInstance with the configured provider in both init and
     * getTableEntries.
     */
    private static String keyStoreType = "PKCS11";
    
    /**
     * Set from the bean of the last getTableEntries call that got that far; null until then.
     */
    private List<String> aliases = null;
    /**
     * Store the accessors read: set by the successful attempt in init, then replaced by each
     * getTableEntries call whose bean and aliases were read.
     */
    private KeyStore keyStore = null;
    private KeyStore loadedKeyStore = null;
    /**
     * PIN kept from init so getTableEntries can log in again when it reloads the store.
     */
    private char[] password = null;
    
    
    
    /**
     * Guards each attempt in init: raised before an attempt and lowered in its catch, so the next
     * block runs only after a failure, and an init call after a success skips every attempt and
     * returns the old status.
     */
    private boolean configured = false;
    private Provider initProvider = null;
    
    private String config;
    /**
     * Instance configured by the current attempt; getTableEntries needs it non-null, because
     * KeyStore.getInstance rejects a null provider with IllegalArgumentException, which that
     * method catches before returning null.
     */
    private Provider provider = null;
    private String status = "";
    // The ePass2003 and eToken libraries differ by OS: LinuxStore names the Linux ones.
    protected String ePassLibrary = "libcastle.1.0.0.dylib";
    protected String eTokenLibrary = "/usr/local/lib/libeTPKCS11.dylib";
    
    public Provider getInitProvider(){
    	return null;
    }
    
    /**
     * Loads a fresh keystore from the provider chosen by init, logging in with the stored PIN, and
     * lets Util.getTableEntries build the bean from it and the filter arguments. Returns null when
     * init set no provider, when loading throws CertificateException, or when another exception
     * occurs before the bean exists; exceptions are printed, not rethrown.
     */
    public TableEntriesBean getTableEntries(String verifyIt, boolean checkValidity, String withCommonName, String keyUsageType, String voterType) {
        TableEntriesBean tableEntriesBean = null;
        try {
        	
        	System.out.println("++++++++++++++ Added provider - "+provider+" ++++++++++++++");
        	loadedKeyStore = KeyStore.getInstance(keyStoreType,provider);
        	
        	try{
                // A null stream opens the token itself; the password is the PIN used to log in.
                loadedKeyStore.load(null ,password);
            } catch (CertificateException e) {
            	return null;
            }
            
            tableEntriesBean = Util.getTableEntries(verifyIt, loadedKeyStore, checkValidity,withCommonName,keyUsageType,voterType);
            aliases = tableEntriesBean.getAliases();
            // Swapped in only after the aliases are read, so a failure above leaves the previous
            // store in place.
            keyStore = loadedKeyStore;

            
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }catch (Exception e) {
        	e.printStackTrace();
		}
        
        return tableEntriesBean;
    }
    
    
    /**
     * Reads the key with a null password, relying on the login done when the store was loaded.
     * Returns null when the alias has no key, when keyStore is still null, or when the key is not
     * a PrivateKey, since the NullPointerException or ClassCastException is caught and printed.
     */
    public PrivateKey getPrivateKey(String alias) {
    PrivateKey privateKey = null;
    Key key = null;
    try {
        key = keyStore.getKey(alias, null);
        
        if (key == null)
            return null;
        
        privateKey = (PrivateKey) key;
    } catch (Exception e) {
        e.printStackTrace(); 
    }
    return privateKey;
}
    
    
    
    /**
     * Tries each token library in a fixed order and stops at the first keystore that loads,
     * returning "success" with provider and keyStore pointing at it. A failed attempt sets status
     * to "fail" and moves on, except that, for every attempt but the last, an exception message of
     * exactly "load failed" is returned at once and no later library is tried. Example: the first
     * two libraries throw other errors and the third loads, so the call returns "success" and
     * configured stays true.
     */
    public String init(char[] pass) {
        password = pass;
        String s = null;
        System.out.println("Loading inside MAC Store....");
        
        
        
        if(!configured){
        	  configured = true;
        	  
        	//--------WatchData---
            
              System.out.println("Loading windows store inside MAC for watchdata...");
              // Inline SunPKCS11 configuration text: a provider name and the native library path,
              // one setting per line.
              config = "name = SmartCard\nlibrary =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";
              System.out.println("Configuration settings. \n" +config);
              // Cleared first so that if configure throws, provider does not keep the previous
              // attempt's instance.
              provider = null;
              
              try {
            	  
            	  
                  // The leading "--" makes configure read the argument as configuration text
                  // rather than a file name; configure returns a new provider instance instead of
                  // changing the installed one.
                  provider = Security.getProvider("SunPKCS11").configure("--" + config);
                  KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                  keyStore.load(null, password);
                  this.keyStore = keyStore;
                  
                  status = "success";
                  
                  return status;
                  
              } catch (Exception e) {
                  status = "fail";
                  configured = false;
                  System.out.println("Failed for Watchdata check in MAC - "+e); 
                  s = e.getMessage();
                  System.out.println("error msg==>>"+s);
              }
              // An exact "load failed" message is handed back in place of a status, ending the
              // search here.
              if("load failed".equals(s)){
              	System.out.println("returning status");
              	return s;
              }
        }
        
        
        
        
        
            
        //-----------Watchdata End-----
              

            	
              if(!configured){
              	  
              	  configured = true;
              	  
          		//--------Trustkey---
          		
              	  System.out.println("Loading windows store inside MAC for trustkey...");
              	  config = "name = SmartCard\nlibrary =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
                  System.out.println("Configuration settings. \n" +config);
                  provider = null;
                  
                  try {
                      provider = Security.getProvider("SunPKCS11").configure("--" + config);
                      KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                      keyStore.load(null, password);
                      this.keyStore = keyStore;
                      
                      status = "success";
                      
                      return status;
                      
                  } catch (Exception e) {
                      status = "fail";
                      configured = false;
                      System.out.println("Failed for Trustkey check in MAC - "+e); 
                      s = e.getMessage();
                      System.out.println("error msg==>>"+s);
                  }
              }
              if("load failed".equals(s)){
              	System.out.println("returning status");
              	return s;
              }
              
              if(!configured){
            	  configured = true;
            	  
          		//--------Epass2003 MAC---
          		
            	  System.out.println("Loading MAC store for epass2003...");
            	  // ePassLibrary holds a bare file name that is joined to a fixed directory,
            	  // unlike eTokenLibrary, which is used as a full path.
            	  String library = ePassLibrary;
        		  String name = "ePass2003";
        		  library =  "/usr/local/lib/"+library;
        		  // Besides the library, this configuration fixes slot 1, turns on the
        		  // compatibility attribute set and adds a wildcard rule setting CKA_TOKEN and
        		  // CKA_LOCAL to true.
        		  config = "name = "+name.replace(' ', '_')+"\nlibrary = "+library+"\n"+" slot = 1 \n attributes = compatibility \n" +
                          "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
        		  System.out.println("Configuration settings. \n" +config);
                  provider = null;
                  
                  try {
                	  System.out.println("Inside ePass2003");
                       provider = Security.getProvider("SunPKCS11").configure("--" + config);
                       KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                       keyStore.load(null, password);
                       this.keyStore = keyStore;
                       
                       status = "success";
                       System.out.println("Status ePass->"+status);
                       return status;
                       
                  } catch (Exception e) {
                      status = "fail";
                      configured = false;
                      System.out.println("Failed for epass2003 check in MAC - "+e); 
                      s = e.getMessage();
                      System.out.println("error msg==>>"+s);
                  }
              }
              if("load failed".equals(s)){
              	System.out.println("returning status");
              	return s;
              }
              
              // The last library is tried on slots 0 to 3 in turn inside this one block; each slot
              // failure falls through to the next slot.
              if(!configured){
            	  configured = true;
            	  //--------Aladdin MAC---
            	  //slot 0
            	  
            	  

            	  config = "name = eToken\nlibrary = " + eTokenLibrary + "\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 0";
            	  System.out.println("Configuration settings. \n" +config);
            	  System.out.println("Loading MAC store for Aladdin slot 0 ...");
            	               
                  provider = null;
                  
                  try {
                	  System.out.println("Inside slot 1");
                       provider = Security.getProvider("SunPKCS11").configure("--" + config);
                       KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                       keyStore.load(null, password);
                       this.keyStore = keyStore;
                       
                       status = "success";
                       System.out.println("Aladdin slot0 status-->"+status);
                       return status;
                       
                  } catch (Exception e) {
                	  System.out.println("Exception inside MAC store..." + e);
                      configured = false;
                      status = "fail";
                      s = e.getMessage();
                      
                      System.out.println("error msg==>>"+s);
                      
                      if("load failed".equals(s)){
                     	 System.out.println("returning status");
                     	 return s;
                      }
                  }  
                  
                  
                //slot 1
                  
                  
                
                  
                  config = "name = eToken\nlibrary = " + eTokenLibrary + "\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 1";
                  System.out.println("Configuration settings. \n" +config);
                  System.out.println("Loading MAC store for Aladdin slot 1 ...");
                               
                  provider = null;
                  
                  try {
                	  System.out.println("Inside slot 1");
                       provider = Security.getProvider("SunPKCS11").configure("--" + config);
                       KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                       keyStore.load(null, password);
                       this.keyStore = keyStore;
                       
                       status = "success";
                       System.out.println("Aladdin slot2 status-->"+status);
                       return status;
                       
                  } catch (Exception e) {
                	  System.out.println("Exception inside MAC store..." + e);
                      configured = false;
                      status = "fail";
                      s = e.getMessage();
                      System.out.println("error msg==>>"+s);
                      if("load failed".equals(s)){
                     	 System.out.println("returning status");
                     	 return s;
                      }
                  }
                  
                //slot 2
                  
                  
                  config = "name = eToken\nlibrary = " + eTokenLibrary + "\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 2";
                  System.out.println("Configuration settings. \n" +config);
                  System.out.println("Loading MAC store for Aladdin slot 2 ...");
                               
                  provider = null;
                  
                  try {
                	  System.out.println("Inside slot 2");
                       provider = Security.getProvider("SunPKCS11").configure("--" + config);
                       KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                       keyStore.load(null, password);
                       this.keyStore = keyStore;
                       
                       status = "success";
                       System.out.println("Aladdin slot2 status-->"+status);
                       return status;
                       
                  } catch (Exception e) {
                	  System.out.println("Exception inside MAC store..." + e);
                      configured = false;
                      status = "fail";
                      s = e.getMessage();
                      System.out.println("error msg==>>"+s);
                      if("load failed".equals(s)){
                     	 System.out.println("returning status");
                     	 return s;
                      }
                  }
                  
                //slot 3
                  
                  
                  config = "name = eToken\nlibrary = " + eTokenLibrary + "\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 3";
                  System.out.println("Configuration settings. \n" +config);
                  System.out.println("Loading MAC store for Aladdin slot 3 ...");
                               
                  provider = null;
                  
                  try {
                	  System.out.println("Inside slot 3");
                       provider = Security.getProvider("SunPKCS11").configure("--" + config);
                       KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                       keyStore.load(null, password);
                       this.keyStore = keyStore;
                       
                       status = "success";
                       System.out.println("Aladdin slot3 status-->"+status);
                       return status;
                       
                  } catch (Exception e) {
                      // After slot 3 nothing is left to try; a "load failed" message is not
                      // returned here, so the method ends with status "fail".
                      System.out.println("Exception inside MAC store..." + e);
                      configured = false;
                      status = "fail";
                      s = e.getMessage();
                      System.out.println("error msg==>>"+s);
                  }
            	  
              }
                    
        
        // Reached when every attempt failed, or when configured was already true on entry,
        // returning the status left by the earlier successful call.
        return status;
    
    }
    
    
    public List<String> getAliasesList() {
        return this.aliases;
    }
    
    public KeystoreEntry getKeyStoreEntry(String digAlg,String alias,JDialog parent) {
        KeystoreEntry keyStoreEntry = new KeystoreEntry(keyStore,alias);
        keyStoreEntry.setPrivateKey(getPrivateKey(alias));
        return keyStoreEntry;
    }
 
    /**
     * Pairs the current keyStore and alias in a KeystoreEntry and fills in the private key through
     * getPrivateKey, which may be null.
     */
    public KeystoreEntry getKeyStoreEntry(String alias) {
        KeystoreEntry keyStoreEntry = new KeystoreEntry(keyStore,alias);
        keyStoreEntry.setPrivateKey(getPrivateKey(alias));
        return keyStoreEntry;
    }
    
    /**
     * Returns null for an unknown alias or when the store throws KeyStoreException, which is
     * logged at SEVERE rather than thrown.
     */
    public Certificate getCertificate(String alias) {
    	Certificate c = null;
    	try {
    		c = keyStore.getCertificate(alias);
    	} catch (KeyStoreException ex) {
			Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
		}
    	return  c;
   }
}
