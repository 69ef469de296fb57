/*
 * Builds and sends a Kerberos AS request for one client principal, using either a keytab or a
 * password, and keeps the reply. After construction the builder is in INIT, where setOptions,
 * setTarget, setAddresses and getKeys(false) are allowed. action moves it to REQ_OK, sends the
 * request through sendRequest and then runs processRep, which merges any reply pre-authentication
 * data into paData. getCreds, getCCreds and getKeys(true) need REQ_OK. destroy moves to DESTROYED
 * and wipes the password copy; any state-checked call made out of order throws
 * IllegalStateException through checkState.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.o;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder
{
  private PrincipalName client;
  private KDCOptions options;
  private HostAddresses addresses;
  private PrincipalName target;
  private KerberosTime startTime;
  private KerberosTime endTime;
  private KerberosTime renewTill;
  /**
   * The password constructor leaves keyTab null and the keytab constructor leaves password null;
   * the code branches on password != null to choose the key source.
   */
  private final KeyTab keyTab;
  /**
   * A private copy of the caller's array, so destroy can zero it without touching the caller's
   * array.
   */
  private final char[] password;
  private KrbAsReq asReq;
  private KrbAsRep asRep;
  /**
   * Set from the KDC error's pre-authentication data on a retry in sendRequest, then extended with
   * the reply's data in processRep; getKeys reads salts and parameters from it.
   */
  private PAData[] paData;
  private b state;
  private static Krb5Debug debug;
  int[] eTypes;

  // strings are stored XOR-encoded and decoded at class load
  private static final String[] strings = {
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")
  };
  
  /**
   * XORs each character with a key picked by its index modulo 5, then interns the result.
   */
  private static String decode(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int k;
      switch (i % 5) {
        case 0:
          k = 14;
          break;
        case 1:
          k = 24;
          break;
        case 2:
          k = 114;
          break;
        case 3:
          k = 18;
          break;
        default:
          k = 17;
          break;
      }
      arrayOfChar[i] = (char) (arrayOfChar[i] ^ k);
    }
    return new String(arrayOfChar).intern();
  }
  
  /**
   * Resetting state to INIT here is what lets both constructors start a builder in the
   * configurable state.
   */
  private void setClient(PrincipalName paramPrincipalName)  throws KrbException {
    this.client = paramPrincipalName;
    this.state = b.INIT;
  }
  
  public KrbAsReqBuilder(PrincipalName paramPrincipalName, KeyTab paramKeyTab) throws KrbException
  {
    setClient(paramPrincipalName);
    this.keyTab = paramKeyTab;
    this.password = null;
  }
  
  public KrbAsReqBuilder(PrincipalName paramPrincipalName, char[] paramArrayOfChar) throws KrbException {
    setClient(paramPrincipalName);
    // clone throws NullPointerException when the array is null.
    this.password = paramArrayOfChar.clone();
    this.keyTab = null;
  }
  
  /**
   * With true this needs REQ_OK, so that paData holds what the KDC sent; with false it needs INIT.
   * Slot j of the result holds the key for the j-th type from o.a.
   */
  public EncryptionKey[] getKeys(boolean paramBoolean) throws KrbException
  {
    checkState(paramBoolean ? b.REQ_OK : b.INIT, strings[4]);
    String salt;
    int i;
    EncryptionKey[] arrayOfEncryptionKey;
    if (this.password != null) {
      int[] arrayOfInt = o.a(strings[5]);
      i = arrayOfInt.length;
      arrayOfEncryptionKey = new EncryptionKey[i];
      salt = null;
      try {
        // First pass: only types that have salt and parameters in paData get keys, and salt keeps
        // the last non-null salt seen for a type other than 23.
        int j = 0;
        for (j = 0; j < i; j++) {
          PAData.SaltAndParams localSaltAndParams = PAData.getSaltAndParams(arrayOfInt[j], this.paData);
          if (localSaltAndParams == null) {
            continue;
          }
          if ((arrayOfInt[j] != 23) && (localSaltAndParams.salt != null)) {
            salt = localSaltAndParams.salt;
          }
          arrayOfEncryptionKey[j] = EncryptionKey.acquireSecretKey(this.client, this.password, arrayOfInt[j], localSaltAndParams);
        }
        
        // Second pass fills every empty slot using that salt, or the client's default salt when
        // none was found. Example: types [A, B], with paData holding salt "X" only for A: A's key
        // comes from paData and B's key from the password with "X".
        if (salt == null) {
          salt = this.client.getSalt();
        }
        for (j = 0; j < i; j++) {
          if (arrayOfEncryptionKey[j] == null) {
            arrayOfEncryptionKey[j] = EncryptionKey.acquireSecretKey(this.password, salt, arrayOfInt[j], null);
          }
        }
      }
      catch (IOException localIOException) {
        // Any IOException from key derivation is rethrown as KrbException 909, with the original
        // kept as the cause.
        KrbException localKrbException = 
          new KrbException(909);
        localKrbException.initCause(localIOException);
        throw localKrbException;
      }
      return arrayOfEncryptionKey;
    }
    // Builders made with a keytab have no password, so they end up here instead of deriving keys.
    I18NException.throwIllegalStateException(strings[3]);
    return null;
  }
  
  public void setOptions(KDCOptions paramKDCOptions) {
    checkState(b.INIT, strings[8]);
    this.options = paramKDCOptions;
  }
  
  public void setTarget(PrincipalName paramPrincipalName) {
    checkState(b.INIT, strings[10]);
    this.target = paramPrincipalName;
  }
  
  public void setAddresses(HostAddresses paramHostAddresses) {
    checkState(b.INIT, strings[2]);
    this.addresses = paramHostAddresses;
  }
  
  /**
   * The key is null on the first attempt and is the key chosen after a pre-authentication error on
   * the retry.
   */
  private KrbAsReq buildAsReq(EncryptionKey paramEncryptionKey) throws KrbException, IOException
  {
    int[] arrayOfInt;
    if (this.password != null) {
      arrayOfInt = o.a(strings[11]);
    } else {
      EncryptionKey[] arrayOfEncryptionKey = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.client);
      arrayOfInt = o.a(strings[12], arrayOfEncryptionKey);
      // The loaded keytab keys are needed only to build the type list, so they are destroyed once
      // it is built.
      for (EncryptionKey localEncryptionKey2 : arrayOfEncryptionKey)
        localEncryptionKey2.destroy();
    }
    return new KrbAsReq(paramEncryptionKey, this.options, this.client, this.target, this.startTime, this.endTime, this.renewTill, arrayOfInt, this.addresses);
  }
  
  /**
   * Passes the keytab or password, together with the request and client, to asRep.a.
   */
  private KrbAsReqBuilder processRep() throws KrbException, Asn1Exception, IOException {
    if (this.keyTab != null)
      this.asRep.a(this.keyTab, this.asReq, this.client);
    else {
      this.asRep.a(this.password, this.asReq, this.client);
    }
   
    if (this.asRep.a() != null) {
      // If no pre-authentication data is held yet, the reply's array is taken as it is; otherwise
      // it is appended. Example: 2 held plus 3 returned gives 5, with the reply's entries at
      // indexes 2 to 4.
      if ((this.paData == null) || (this.paData.length == 0)) {
        this.paData = this.asRep.a();
      }
      else {
        int i = this.asRep.a().length;
        if (i > 0) {
          int j = this.paData.length;
          this.paData = Arrays.copyOf(this.paData, this.paData.length + i);
          System.arraycopy(this.asRep.a(), 0, this.paData, j, i);
        }
      }
    }
    
    return this;
  }
  
  /**
   * Runs at most two attempts: one without a key and, after an error with return code 24 or 25,
   * one retry with a key.
   */
  private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
    KdcComm localKdcComm = new KdcComm(this.client.getRealmAsString());
    boolean retried = false;
    EncryptionKey localEncryptionKey = null;
    EncryptionKey[] arrayOfEncryptionKey1;
    do {
      try {
        this.asReq = buildAsReq(localEncryptionKey);
        this.asRep = new KrbAsRep(localKdcComm.send(this.asReq.a()));
        return this;
      }
      catch (KrbException localKrbException) {
        // retry once with a key when the KDC asks for pre-authentication
        if ((retried) || ((localKrbException.returnCode() != 24) && 
          (localKrbException.returnCode() != 25)))
          throw localKrbException;
        debug.out(Krb5Debug.AS, strings[0]);
        retried = true;
        
        KRBError localKRBError = localKrbException.getError();
        // The preferred type starts as the first entry of the o.a list and may be replaced by what
        // the error's pre-authentication data prefers.
        int eType = o.a(strings[1])[0];
        eType = PAData.getPreferredEType(localKRBError.getPA(), eType);
        if (this.password == null) {
          arrayOfEncryptionKey1 = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.client);
          
          localEncryptionKey = EncryptionKey.findKey(eType, arrayOfEncryptionKey1);
          // The match is cloned before every loaded key is destroyed, because destroying the
          // original would also wipe the key used for the retry; if no key matches, the retry is
          // sent with a null key.
          if (localEncryptionKey != null)
            localEncryptionKey = (EncryptionKey)localEncryptionKey.clone();
          for (EncryptionKey localEncryptionKey1 : arrayOfEncryptionKey1)
            localEncryptionKey1.destroy();
        } else {
          localEncryptionKey = EncryptionKey.acquireSecretKey(this.client, this.password, eType, PAData.getSaltAndParams(eType, localKRBError.getPA()));
        }
        
        // Saved so that the retry's processRep and a later getKeys(true) can see the salts the KDC
        // supplied.
        this.paData = localKRBError.getPA();
      }
    }while (true);
  }
  
  public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
    checkState(b.INIT, strings[13]);
    // The state moves before sending, so a failed attempt still leaves the builder out of INIT and
    // a second action call fails checkState.
    this.state = b.REQ_OK;
    return sendRequest().processRep();
  }
  
  public Credentials getCreds() throws Exception {
    checkState(b.REQ_OK, strings[6]);
    return this.asRep.getCreds();
  }
  
  public com.ibm.security.krb5.internal.ccache.c getCCreds() {
    checkState(b.REQ_OK, strings[7]);
    return this.asRep.getCCreds();
  }
  
  /**
   * Only the password copy is zeroed; the keytab is left untouched. Later state-checked calls
   * throw.
   */
  public void destroy() {
    this.state = b.DESTROYED;
    if (this.password != null) {
      Arrays.fill(this.password, '\0');
    }
  }
  
  /**
   * The message argument is the expected state's string form joined with strings[9].
   */
  private void checkState(b expected, String key) {
    if (this.state != expected) {
      I18NException.throwIllegalStateException(key, new String[] { expected + strings[9] });
    }
  }
  
  static {
    // The debug prefix includes the name of the thread that loads the class.
    debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[14]);
  }
}
