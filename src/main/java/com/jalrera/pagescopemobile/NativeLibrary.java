package com.jalrera.pagescopemobile;

/**
 * Every method here is native. The class name, the package and each method signature must match
 * what the loaded library exports or registers, or the call fails at run time.
 */
public class NativeLibrary {


	public static final String commonEncryptKey = "YOUR_COMMON_ENCRYPT_KEY";

	//ライブラリのロード
	static {
		// This runs once, on first class initialisation. If the library is not found, loadLibrary
		// throws and none of the native methods can be used.
		System.loadLibrary("AesLib");
	}

	/**パスワードの暗号化を行う
	 * @param password　暗号化するパスワード
	 * @param key　暗号化に使う鍵データ
	 * @return 暗号化済パスワード
	 */
	public native String EncryptPassWord(String password,String key);


	/** パスワードを暗号化する
	 * @param userKEY　暗号化するパスワード
	 * @param commonEncryptKey　UserKey
	 * @return 暗号化済パスワード
	 */
	public native String EncryptPassWordFromUserKey(String userKEY, String commonEncryptKey);

	/**
	 *  暗号変換するデータを受け取り、暗号変換結果を保存する
	 *@param data 暗号化前のパスワード
	 *@param cryptKey 暗号化に必要なキー
	 *@param encPassword 暗号化されたパスワードの格納先
	 *@return ネイティブ処理の戻り値
	 */
	public native int EncryptPassWordBuffer(byte[] data, String cryptKey, byte[] encPassword);

	/**パスワードの復号化を行う
	 * @param password　復号化するパスワード
	 * @param key　復号化に使う鍵データ
	 * @return 復号化済パスワード
	 */
	public native String DecryptPassWord(String password,String key);

	/**
	 * 暗号
	 * パスワードの暗号（バイナリ対応）を行う
	 * @param userKey　UserKey
	 * @param strPassword　入力されたパスワード
	 * @return byte配列を返す
	 */
	public native byte[] EncryptPassWordBinary(String userKey, String strPassword);


	/**
	 * 復号化
	 * パスワードの復号（バイナリ対応）を行う
	 * @param key　復号化に必要なキー
	 * @param encPassword　暗号化されたパスワード
	 * @return 復号化されたパスワード
	 */
	public native String DecryptPassWordBinary(String key, byte[] encPassword);
}
