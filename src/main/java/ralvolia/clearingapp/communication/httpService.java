/*
 * Runs terminal requests on the IntentService worker thread and reports each outcome through a
 * BroadcastNotifier. onHandleIntent reads an integer "commandsCodes" extra and hands the Intent to
 * one handler per request kind. Each handler reads credentials and request fields from the extras,
 * builds a form parameter list, and sends it through postData to baseUrl plus a command path. The
 * reply text goes to handleResults, which sorts it by its length and its first three characters
 * into data or an "E"-prefixed error message. onCreate must run before any request, because it
 * sets the base URL, package name and amount formatter that the handlers use.
 */
package ralvolia.clearingapp.communication;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.ClearingItemData;
import ralvolia.clearingapp.log.FormatUtils;

public class httpService extends IntentService {

	/**
	 * Created on the first onHandleIntent call and reused after that. Every reply and every error
	 * leaves the service through this notifier.
	 */
	private BroadcastNotifier resultHandler = null;
	/**
	 * Set up in onCreate as a US-locale formatter with no grouping and no fraction digits, so
	 * formatAmount always produces a plain integer string.
	 */
	NumberFormat amountFormat;
	String packageName;

	/**
	 * Static, so all instances share one value. It stays null until onCreate reads the webURL
	 * string resource, and postData builds every request URL from it.
	 */
	private static String baseUrl = null;

	public httpService()
	{
		super("httpService");
		FormatUtils.log(false, "httpService", "Contractor");
	}
	
	/**
	 * Converts an amount into whole hundredths, so 12.5 becomes 1250 and is formatted as "1250". A
	 * null Double would throw when it is unboxed for the zero test.
	 */
	private String formatAmount (Double amount)
	{
		FormatUtils.log(false, "httpService", "convertAmountString");
		// A zero amount gives an empty string, so the field is sent blank instead of "0".
		if (amount == 0)
			return "";
		return amountFormat.format (amount * 100);
	}

	private String getErrorText (String errorCode)
	{
		FormatUtils.log(false, "httpService", "getErrorText");
		// Builds a resource name from the code, so code "051" looks up string "E051". An unknown
		// name returns id 0, and the method then falls back to the E599 text.
		String resName = "E" + errorCode;
        	int resId = getResources().getIdentifier(resName, "string", packageName);
		if (resId == 0)
		{
			resName = "E599";
        		resId = getResources().getIdentifier(resName, "string", packageName);
		}
        	return getResources().getString(resId); 
	}

	/**
	 * Posts the parameters as a UTF-8 form body to baseUrl/command. Returns the text that
	 * FormatUtils.readStringsFromXml extracts from the reply, or null when sending fails, the
	 * reply has no entity or reading fails. Exceptions are logged and never thrown, so null is the
	 * only failure signal callers see.
	 */
	private String postData(String command, List<NameValuePair> parameters)
	{
		String result = null;
		FormatUtils.log(false, "httpService", "postData");
		// A new client is created for every call, and its connection manager is shut down before
		// the method returns.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(baseUrl + "/" + command);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		HttpResponse response = null;

		try
		{
			// The body is encoded in UTF-8 to match the charset declared in the Content-Type
			// header.
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
			urlEncodedFormEntity.setContentEncoding(HTTP.UTF_8);
			urlEncodedFormEntity.setContentType(URLEncodedUtils.CONTENT_TYPE);
			httpPost.setEntity(urlEncodedFormEntity);
		    response = httpClient.execute(httpPost);
		}
		catch (ClientProtocolException e)
		{
			FormatUtils.logError(false, "httpService", "ClientProtocolException: " + e.toString());
		}
		catch (IOException e)
		{
			FormatUtils.logError(false, "httpService", "ClientProtocolException: " + e.toString());
		}
	
		// response stays null when execute threw, so the body is read only after a completed
		// exchange.
		if (response != null)
		{		
			try {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null)
				{
					result = FormatUtils.readStringsFromXml(resEntity.getContent());
					if (result != null)
					{
						FormatUtils.log(false, "httpService", "postData response : " + result);
					}
				}
			}
			catch (IOException e)
			{
				FormatUtils.logError(false, "httpService", "Exception: " + e.toString());
			}
			catch (IllegalStateException e)
			{
				FormatUtils.logError(false, "httpService", "Exception: " + e.toString());
			}
		}
		httpClient.getConnectionManager().shutdown();
		return result;
	}
	
	private void doLogout ()
	{
		FormatUtils.log(false, "httpService", "doLogout");
	}

	/**
	 * Turns a raw reply into one broadcast. Errors are sent under callId and successful data under
	 * command, so listeners can tell them apart by the id alone. A null response means postData
	 * failed and always reports E599. A reply shorter than three characters is treated as a bare
	 * error code.
	 */
	private void handleResults (int command, int callId, String response)
	{
		FormatUtils.log(false, "httpService", "handleResults:" + response);

		if (response == null)
		{
			resultHandler.broadcast(callId, "E599" + getErrorText ("599"));
		}
		else if (response.length() < 3)
		{
			resultHandler.broadcast(callId, "E" + response + getErrorText (response));
		}
		else
		{
			if (command == 800)
			{
				// Card info: codes below 306, except the listed ones, count as success
				try
				{
					// For card info, a reply starting "012" parses to 12. That code is not
					// excluded and is below 306, so the prefix is rewritten to "000" and the
					// default branch reports success. A reply starting "033" or "306" keeps its
					// code and is reported as an error. If parsing fails, the response is left
					// unchanged.
					int errorCode = Integer.parseInt(response.substring(0, 3));

					if ((errorCode != 24) &&
						(errorCode != 33) &&
						(errorCode != 36) &&
						(errorCode != 39) &&
						(errorCode != 61) &&
						(errorCode != 69) &&
						(errorCode < 306))
					{
						response = "000" + response.substring(3);
					}
				}
				catch (Exception e)
				{
					FormatUtils.logError(false, "httpService", "getCardTrack2 99 exception " + response);
				}
			}
			switch(command)
			{
				case 100: // login
				case 120: // terminal name
				case 500: // transaction list
				case 600: // CreditCompanyPhone
				case 700: // supplierNumber
				case 900:
					// For these commands, a reply of exactly three characters is an error code.
					// Any longer reply is data and is broadcast unchanged under the command id.
					if (response.length() == 3)
						resultHandler.broadcast(callId, "E" + response + getErrorText (response));
						else
						resultHandler.broadcast(command, response);
					break;
				default:
					// For the remaining commands (200, 400 and 800), the first three characters
					// are a status. "000" sends the whole reply as success under the command id.
					// "003" or "004" is passed through raw only under callId 201. Any other status
					// becomes an error message.
					String result = response.substring(0, 3);
					if (result.equals("000"))
					{
						FormatUtils.log(false, "httpService", "Clearing / Delete returned successfully");
						resultHandler.broadcast(command, response);
					}
					else if ((result.equals("003") || result.equals("004")) && (callId == 201))
					{
						resultHandler.broadcast(callId, response);
					}
					else
					{
						resultHandler.broadcast(callId, "E" + result + getErrorText (result));
					}
					break;
			}
		}
	}
	
	/**
	 * Returns true whenever all three extras are present, whether or not the post succeeds. A
	 * false result means nothing was sent and nothing was broadcast.
	 */
	private boolean doLogin (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "doLogin");
        String userName = data.getStringExtra("LoginUserName");
        String userPassword = data.getStringExtra("LoginPassword");
        String terminalNumber = data.getStringExtra("LoginTerm");
        if ((userName != null) && (userPassword != null) && (terminalNumber != null))
        {
        	status = true;
		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("password", userPassword));
			params.add(new BasicNameValuePair("termNo", terminalNumber));
			String response = postData ("GetRetNum", params);
			handleResults (100, 101, response);
							
		}
		return status;
	}

	/**
	 * Returns true only after a request has been sent and handled. A missing item, an unknown
	 * currency index or an unknown payment type returns false with no broadcast.
	 */
	private boolean doClearing (Intent data, int callerId)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "doClearing");
		
        ClearingItemData clearingItemData =data.getParcelableExtra("clearingItemNewData");
        if (clearingItemData != null)
        {
        	String currency;
			// Maps the item's currency index to the code string sent in the "currency" field. Any
			// index other than 0, 1 or 2 stops the request.
			switch (clearingItemData.getCurrency())
			{
				case 0: currency = "1"; break;
				case 1: currency = "2"; break;
				case 2: currency = "978"; break;
				default:
	        		FormatUtils.logError(false, "httpService", "doClearing unknown currency - exit");
					return status;
			}
			String creditCard = "";
			String cardValidity = "";
			// With no track data, the card is taken from manual entry: dashes are removed from the
			// number and the slash from the validity, so "12/25" becomes "1225". With track data,
			// the track is sent as creditCard and the validity stays empty.
			if (TextUtils.isEmpty(clearingItemData.getCardTrack()))
			{
				creditCard = clearingItemData.getCardNumber().replaceAll("-", "");
				cardValidity = clearingItemData.getCardValidity().replaceAll("/", "");
			}
			else
			{
				creditCard = clearingItemData.getCardTrack();
			}
			
			String commandString = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", clearingItemData.getUserName()));
			params.add(new BasicNameValuePair("password", clearingItemData.getPassword()));
			params.add(new BasicNameValuePair("termNo", clearingItemData.getTerminalId()));
			params.add(new BasicNameValuePair("shopNo", String.valueOf(clearingItemData.getRegistrationNumber())));
			params.add(new BasicNameValuePair("creditCard", creditCard));
			params.add(new BasicNameValuePair("creditCardDateMmyy", cardValidity));
			params.add(new BasicNameValuePair("token", ""));
			params.add(new BasicNameValuePair("total", formatAmount(clearingItemData.getAmount())));
			params.add(new BasicNameValuePair("currency", currency));
			params.add(new BasicNameValuePair("cvv2", clearingItemData.getCvv()));
			params.add(new BasicNameValuePair("id", clearingItemData.getUserId()));
			params.add(new BasicNameValuePair("authNum", clearingItemData.getAuthorizationNumber()));
			params.add(new BasicNameValuePair("parmx", clearingItemData.getDetails()));

			// The payment type picks the command path and any extra fields. Installments add
			// firstPymnt and paymentsNo, and credit adds only paymentsNo. Both call toString on
			// getPaymentCount, so that value must not be null.
			switch (clearingItemData.getPaymentType())
			{
				case 0: // Regular
					commandString = "DebitRegularType";
					break;
					
				case 1:	// Payments
					commandString = "DebitPaymntsType";
					params.add(new BasicNameValuePair("firstPymnt", formatAmount(clearingItemData.getFirstAmount())));
					params.add(new BasicNameValuePair("paymentsNo", clearingItemData.getPaymentCount().toString()));
					break;

				case 2:	// Credit
					commandString = "DebitCreditType";
					params.add(new BasicNameValuePair("paymentsNo", clearingItemData.getPaymentCount().toString()));
					break;

				default:
					FormatUtils.logError(false, "httpService", "doClearing unknown debit type - exit");
					return status;
			}
			String response = postData (commandString, params);
			// Caller 20 reports under ids 200/201. Any other caller, which onHandleIntent only
			// sends as 40, reports under 400/401.
			if (callerId == 20)
				handleResults (200, 201, response);
			else
				handleResults (400, 401, response);
			status = true;
		}
		return status;
	}

	private boolean getTermName (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "getTermName");
        String userName = data.getStringExtra("LoginUserName");
        String userPassword = data.getStringExtra("LoginPassword");
        String terminalNumber = data.getStringExtra("LoginTerm");
        if ((userName != null) && (userPassword != null) && (terminalNumber != null))
        {
        	status = true;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("password", userPassword));
			params.add(new BasicNameValuePair("termNo", terminalNumber));
			String response = postData ("GetRetName", params);
			handleResults (120, 121, response);
		}
		return status;
	}

	private boolean getTransactionList (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "getTransactionList");
        String userName = data.getStringExtra("LoginUserName");
        String userPassword = data.getStringExtra("LoginPassword");
        String terminalNumber = data.getStringExtra("LoginTerm");
        String startDate = data.getStringExtra("StartDate");
        String endDate = data.getStringExtra("EndDate");
        String transType = data.getStringExtra("TransType");
        // All six extras must be present, or nothing is sent and the method returns false.
        if ((userName != null) && (userPassword != null) && (terminalNumber != null) && (startDate != null) && (endDate != null) && (transType != null))
        {
        	status = true;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("password", userPassword));
			params.add(new BasicNameValuePair("termNo", terminalNumber));
			params.add(new BasicNameValuePair("startDate", startDate));
			params.add(new BasicNameValuePair("endDate", endDate));
			params.add(new BasicNameValuePair("Type", transType));
			String response =postData ("GetTransData", params);
			handleResults (500, 501, response);
		}
		return status;
	}

	private boolean getCreditCompanyPhone (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "getCreditCompanyPhone");
        String userName = data.getStringExtra("LoginUserName");
        String userPassword = data.getStringExtra("LoginPassword");
        String terminalNumber = data.getStringExtra("LoginTerm");
       	String cardCode = data.getStringExtra("CardCode");
        if ((userName != null) && (userPassword != null) && (terminalNumber != null) && (cardCode != null))
        {
        	status = true;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("password", userPassword));
			params.add(new BasicNameValuePair("termNo", terminalNumber));
			params.add(new BasicNameValuePair("creditCoCode", cardCode));
			String response = postData ("GetCoPhonNo", params);
			handleResults (600, 601, response);
		}
		return status;
	}

	/**
	 * Sends the same parameters as getCreditCompanyPhone but to GetSapakNo, and reports under
	 * 700/701.
	 */
	private boolean getSupplierNumber (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "getSupplierNumber");
        String userName = data.getStringExtra("LoginUserName");
        String userPassword = data.getStringExtra("LoginPassword");
        String terminalNumber = data.getStringExtra("LoginTerm");
       	String cardCode = data.getStringExtra("CardCode");
        if ((userName != null) && (userPassword != null) && (terminalNumber != null) && (cardCode != null))
        {
        	status = true;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("password", userPassword));
			params.add(new BasicNameValuePair("termNo", terminalNumber));
			params.add(new BasicNameValuePair("creditCoCode", cardCode));
			String response = postData ("GetSapakNo", params);
			handleResults (700, 701, response);
		}
		return status;
	}

	/**
	 * Queries each card code in turn, one post per code.
	 */
	private boolean getSupplierNumbers (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "getSupplierNumber");
		if (data != null)
		{
		    String userName = data.getStringExtra("LoginUserName");
		    String userPassword = data.getStringExtra("LoginPassword");
		    String terminalNumber = data.getStringExtra("LoginTerm");
		    // Results are stored by index, so response[i] always belongs to cards[i].
		    String cards[] = {"1", "2", "3", "4", "6"};
		    String response[] = new String [cards.length];
		    if ((userName != null) && (userPassword != null) && (terminalNumber != null))
		    {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userName", userName));
				params.add(new BasicNameValuePair("password", userPassword));
				params.add(new BasicNameValuePair("termNo", terminalNumber));

				for (int i = 0; i < cards.length; i++)
				{
					// One parameter list is reused: the creditCoCode pair is added before each
					// post and removed after it, so each request carries exactly one code.
					NameValuePair param = new BasicNameValuePair("creditCoCode", cards [i]);
					params.add(param);
					String supplierNumber = postData ("GetSapakNo", params);
					params.remove(param);
					// A null reply or a three-character reply, which is an error code, is stored
					// as an empty string, so a failing code never stops the loop.
					if (supplierNumber != null && supplierNumber.length() != 3)
					{
						response [i] = supplierNumber;
					}
					else
					{
						response [i] = "";
					}
				}
				
				String supplierNumbersResponse = "";
				for (int i = 0; i < cards.length; i++)
				{
					// If only code 1 answers "123456", the result is "1|123456#2|#3|#4|#6|#". That
					// string is always longer than three characters, so handleResults broadcasts
					// it as data under 900 even when every query failed.
					supplierNumbersResponse += (cards [i] + "|" + response [i] + "#");
				}
				handleResults (900, 901, supplierNumbersResponse);
				status = true;
			}
		}
		return status;
	}

	private boolean getCardInfo (Intent data)
	{
		boolean status = false;
		FormatUtils.log(false, "httpService", "getCardInfo");
        String userName = data.getStringExtra("LoginUserName");
        String userPassword = data.getStringExtra("LoginPassword");
        String terminalNumber = data.getStringExtra("LoginTerm");
       	String cardTrack2 = data.getStringExtra("cardTrack2");
        // The track must be at least 9 characters long. A shorter or missing track returns false
        // with no request.
        if ((userName != null) && (userPassword != null) && (terminalNumber != null) && (cardTrack2 != null) && (cardTrack2.length() >= 9))
        {
        	status = true;
        	// Wraps the track between a leading "A" and a fixed suffix into the single intIn field
        	// that ShvIntr99 receives.
        	String intIn = "A" + cardTrack2 + "C100D011100J2";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("password", userPassword));
			params.add(new BasicNameValuePair("termNo", terminalNumber));
			params.add(new BasicNameValuePair("intIn", intIn));
			String response = postData ("ShvIntr99", params);
			handleResults (800, 801, response);
		}
		return status;
	}

	@Override
	public void onCreate() {
		FormatUtils.log(false, "httpService", "onCreate ");
		// These fields are set before super.onCreate. The handlers read them on the worker thread
		// later.
		baseUrl = getResources().getString(R.string.webURL);
		packageName = getPackageName();
		amountFormat = NumberFormat.getInstance (Locale.US);
		amountFormat.setGroupingUsed(false);
		amountFormat.setMinimumFractionDigits(0);
		amountFormat.setMaximumFractionDigits(0);
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent data)
	{
		FormatUtils.log(false, "httpService", "onHandleIntent");

		// Built here rather than in the constructor, so the notifier gets a service that has
		// already been created.
		if (resultHandler == null)
			resultHandler = new BroadcastNotifier (this);

		if (data == null)
		{
			FormatUtils.logError(false, "httpService", "Error onHandleIntent with empty intent");
			return;
		}

		// A missing extra defaults to 0, which reaches the default branch and is only logged. The
		// handlers' boolean results are ignored, so a rejected request produces no broadcast at
		// all.
		int commandsCodes = data.getIntExtra("commandsCodes", 0);
		FormatUtils.log(false, "httpService", "onHandleIntent with command: " + commandsCodes);

		switch (commandsCodes)
		{
			case 10:
				doLogin (data);
				break;

			case 11:
				doLogout ();
				break;

			case 12:
				getTermName (data);
				break;

			case 20:
				doClearing (data, 20);
				break;

			case 40:
				doClearing (data, 40);
				break;
				
			case 50:
				getTransactionList (data);
				break;
				
			case 60:
				getCreditCompanyPhone (data);
				break;

			case 70:
				getSupplierNumber (data);
				break;

			case 80:
				getCardInfo (data);
				break;

			case 90:
				getSupplierNumbers (data);
				break;

			default:
				FormatUtils.logError(false, "httpService", "Error - onHandleIntent unlisted command : " + commandsCodes);
				break;
		}
	}
}
