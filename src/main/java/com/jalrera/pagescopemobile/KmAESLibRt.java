package com.jalrera.pagescopemobile;

public class KmAESLibRt {

	/**
	 * 暗号変換を行う
	 *@param passwd 暗号化前の平文パスワード
	 *@param key 暗号鍵
	 *@return 暗号化後のパスワード
	 */
	public String EncryptPassWord(String passwd, String key) {
		// Each call creates a new NativeLibrary. The first use anywhere runs its static block,
		// which loads the native library and throws if the library cannot be loaded.
		NativeLibrary nativeLib = new NativeLibrary();
		
		return nativeLib.EncryptPassWord(passwd, key);
	}
	/**
	 * 暗号変換するデータを受け取り、暗号変換結果を保存する
	 * @param inputVal 暗号化前のパスワード
	 * @param cryptKey 暗号に使う鍵(文字列)
	 * @param encPassword 暗号化されたパスワードの格納先
	 * @return ネイティブ処理の戻り値
	 */
	public int EncryptPassWordBuffer(byte[]inputVal, String cryptKey, byte[] encPassword){
		NativeLibrary nativeLib = new NativeLibrary();
		// encPassword is the output buffer handed to the native call, so the caller must allocate
		// it. The native return value is passed back unchanged.
		return nativeLib.EncryptPassWordBuffer(inputVal, cryptKey, encPassword);
	}
	
	/**
	 * 暗号変換を行う
	 *@param passwd 暗号化前の平文パスワード
	 *@param userKey UserKey
	 *@return 暗号化後のパスワード
	 */
	public String EncryptPassWordFromUserKey(String passwd, String userKey) {
		NativeLibrary nativeLib = new NativeLibrary();
		return nativeLib.EncryptPassWordFromUserKey(passwd,userKey);
	}
	
	/**
	 * 暗号変換を行う
	 * @param userKey　UserKey
	 * @param strPassword　入力されたパスワード
	 * @return byte配列を返す
	 */
	public byte[] EncryptPassWordBinary(String userKey, String strPassword) {
		NativeLibrary nativeLib = new NativeLibrary();
		return nativeLib.EncryptPassWordBinary(userKey,strPassword);
	}
}
