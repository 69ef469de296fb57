/*
 * A Kerberos exception that carries a numeric return code, a message that may be null, an optional
 * KRBError and a className label used by toString. The constructors resolve the message in one of
 * three ways: from an exception resource key, formatted when arguments are given; from the raw
 * string when the boolean flag is true; or from errorMessage applied to the return code. The
 * protected constructors delegate to a public one and then replace className only when a non-null
 * name is passed. equals and hashCode look only at returnCode and krbError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception
{
  private static final long serialVersionUID = 2128533996461728859L;
  /**
   * Stays null when no key is given, when the resource or key checks fail, or when errorMessage
   * finds no key for the code.
   */
  private String message;
  private int returnCode;
  private KRBError krbError = null;
  /**
   * Filled into the toString format; each public constructor picks its own entry from strings.
   */
  private String className;

  // strings are stored XOR-encoded and decoded at class load
  private static final String[] strings = {
    decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""),
    decode(""), decode(""), decode("")
  };
  
  private static String decode(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int k;
      switch (i % 5) {
        case 0:
          k = 54;
          break;
        case 1:
          k = 86;
          break;
        case 2:
          k = 126;
          break;
        case 3:
          k = 36;
          break;
        default:
          k = 8;
          break;
      }
      arrayOfChar[i] = (char) (arrayOfChar[i] ^ k);
    }
    return new String(arrayOfChar).intern();
  }
  
  /**
   * Delegating first means the code's message and label are set, and a non-null caller label then
   * overrides the default one.
   */
  protected KrbException(String paramString, int paramInt)
  {
    this(paramInt);
    if (paramString != null) {
      this.className = paramString;
    }
  }
  
  protected KrbException(String paramString1, String paramString2, Object[] paramArrayOfObject)
  {
    this(paramString2, paramArrayOfObject);
    if (paramString1 != null) {
      this.className = paramString1;
    }
  }
  
  protected KrbException(String paramString1, int paramInt, String paramString2, Object[] paramArrayOfObject)
  {
    this(paramInt, paramString2, paramArrayOfObject);
    if (paramString1 != null) {
      this.className = paramString1;
    }
  }
  
  protected KrbException(String paramString1, String paramString2, boolean paramBoolean)
  {
    this(paramString2, paramBoolean);
    if (paramString1 != null) {
      this.className = paramString1;
    }
  }
  
  /**
   * A null key leaves message null and returnCode 0; non-null arguments select the formatted
   * lookup.
   */
  public KrbException(String paramString, Object[] paramArrayOfObject)
  {
    this.className = strings[8];
    if (paramString != null) {
      PropertyResource localPropertyResource = PropertyResource.getExceptionInstance();
      if (paramArrayOfObject != null) this.message = localPropertyResource.getFormattedString(paramString, paramArrayOfObject); else
        this.message = localPropertyResource.getString(paramString);
    }
  }
  
  /**
   * The message comes from the code lookup and may be null.
   */
  public KrbException(int paramInt)
  {
    this.className = strings[3];
    this.returnCode = paramInt;
    this.message = errorMessage(paramInt);
  }
  
  public KrbException(int paramInt, KRBError paramKRBError)
  {
    this.className = strings[6];
    this.returnCode = paramInt;
    this.message = errorMessage(paramInt);
    this.krbError = paramKRBError;
  }
  
  public KrbException(int paramInt, String paramString, Object[] paramArrayOfObject)
  {
    this(paramString, paramArrayOfObject);
    this.returnCode = paramInt;
  }
  
  /**
   * A true flag means paramString is used verbatim; false treats it as an exception resource key.
   */
  public KrbException(int paramInt, String paramString, boolean paramBoolean)
  {
    this.className = strings[5];
    if (paramBoolean) this.message = paramString; else
      this.message = PropertyResource.getExceptionInstance().getString(paramString);
    this.returnCode = paramInt;
  }
  
  public KrbException(String paramString, boolean paramBoolean)
  {
    this.className = strings[0];
    if (paramBoolean) this.message = paramString; else
      this.message = PropertyResource.getExceptionInstance().getString(paramString);
  }
  
  /**
   * Both the key and the resource must be non-null, otherwise message stays null.
   */
  public KrbException(String paramString, Object[] paramArrayOfObject, I18NResource paramI18NResource)
  {
    this.className = strings[7];
    if ((paramString != null) && (paramI18NResource != null)) {
      if (paramArrayOfObject != null) this.message = paramI18NResource.getFormattedString(paramString, paramArrayOfObject); else
        this.message = paramI18NResource.getString(paramString);
      return;
    }
  }
  
  public KrbException(int paramInt, String paramString, Object[] paramArrayOfObject, I18NResource paramI18NResource)
  {
    this(paramString, paramArrayOfObject, paramI18NResource);
    this.returnCode = paramInt;
  }
  
  /**
   * Appends the detail after the code's message with a space between them, so message "M" and
   * detail "d" give "M d"; a null code message is appended as the text "null".
   */
  protected KrbException(String paramString1, int paramInt, String paramString2)
  {
    this(paramInt);
    if (paramString1 != null) {
      this.className = paramString1;
    }
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(this.message);
    localStringBuffer.append(" ");
    localStringBuffer.append(paramString2);
    this.message = localStringBuffer.toString();
    this.returnCode = paramInt;
  }
  
  /**
   * Only the cause is stored; because getMessage returns the message field, it returns null here.
   */
  public KrbException(Throwable paramThrowable) {
    super(paramThrowable);
    this.className = strings[4];
  }
  
  public int returnCode() {
    return this.returnCode;
  }
  
  public String returnCodeMessage() {
    return errorMessage(this.returnCode);
  }
  
  /**
   * Returns null when the code has no message key.
   */
  public static String errorMessage(int paramInt)
  {
    PropertyResource localPropertyResource = PropertyResource.getExceptionInstance();
    String str = Krb5.getErrorMessageKey(paramInt);
    if (str != null) {
      return localPropertyResource.getString(str);
    }
    return null;
  }
  
  /**
   * The three-argument format is used only when a message exists; otherwise the code-only format
   * is used.
   */
  public String toString() {
    PropertyResource localPropertyResource = PropertyResource.getGeneralInstance();
    if (this.message != null) {
      return localPropertyResource.getFormattedString(strings[2], new Object[] { this.className, new Integer(this.returnCode), this.message });
    }
    return localPropertyResource.getFormattedString(strings[1], new Object[] { this.className, new Integer(this.returnCode) });
  }
  
  public String getMessage()
  {
    return this.message;
  }
  
  public KRBError getError() {
    return this.krbError;
  }
  
  /**
   * 37 * 17 is 629, so code 24 with no KRBError hashes to 653.
   */
  public int hashCode() {
    int j = 37 * 17 + this.returnCode;
    if (this.krbError != null) j = 37 * j + this.krbError.hashCode();
    return j;
  }
  
  /**
   * The message and className are ignored, so two exceptions with the same code and equal errors
   * are equal.
   */
  public boolean equals(Object paramObject) {
    if (this == paramObject) return true;
    if (!(paramObject instanceof KrbException)) return false;
    KrbException localKrbException = (KrbException)paramObject;
    if (this.returnCode != localKrbException.returnCode) return false;
    return this.krbError == null ? localKrbException.krbError == null : this.krbError.equals(localKrbException.krbError);
  }
}
