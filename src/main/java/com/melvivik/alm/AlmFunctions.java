/*
 * Signs in to an ALM REST server, keeps a session alive, lists projects and records test results
 * in a test set, all through HttpURLConnection requests that exchange XML. signIn posts the
 * credentials and passes the returned cookie to createSession, which fills the two static fields
 * with the cookie string and XSRF token that the later requests send. The update methods find the
 * test instances of a test set and call almResultUpdate for each test. almResultUpdate sets the
 * instance status and then calls updatestep, which sets the status of each step of the test's run.
 * Replies are turned into org.json objects by XML.toJSONObject, and getEntityArray and
 * getFieldsArray handle its habit of giving an object for one element and an array for several.
 */
package com.melvivik.alm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class AlmFunctions extends Main{

	/**
	 * Token sent as the X-XSRF-TOKEN header on the session requests. It is set only by
	 * createSession, when a reply cookie is named XSRF-TOKEN, and it is shared by every static and
	 * instance call.
	 */
	static String xsrfHeaderValue="";
	/**
	 * Cookie header for the session requests, rebuilt by createSession from the reply cookies plus
	 * the cookie that signIn or renewSession passed in.
	 */
	static String sessionCookie ="";

	/**
	 * This method checks whether the current session is still valid. If it is not,
	 * the session is renewed.
	 * 
	 * @return Authentication success or not
	 */
	public static boolean isAuthenticated(Metadata metadata){

		boolean flag = false;
		try {
			URL isValidSessionUrl = new URL(metadata.domain+ "qcbin/rest/is-authenticated");
			HttpURLConnection isValidSession = (HttpURLConnection) isValidSessionUrl.openConnection();
			isValidSession.setRequestMethod("GET");
			isValidSession.addRequestProperty("Content-Type", "application/xml");
			isValidSession.addRequestProperty("Accept", "application/xml");
			isValidSession.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
			isValidSession.setRequestProperty("Cookie",sessionCookie);
			isValidSession.connect();
			// Any reply other than 200, not only 401, goes to renewSession. An exception from the
			// request or from renewSession is printed and leaves flag false.
			if(isValidSession.getResponseCode() == 200){
				flag = true;
			} else {
				flag = renewSession(metadata);
			}
			isValidSession.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;

	}

	/**
	 * This method will renew the session and create a new one
	 * with the returned cookie.
	 * 
	 * @return Renew session success or not
	 * @throws Exception
	 */
	private static boolean renewSession(Metadata metadata) throws Exception {

		boolean renewSessionFlag = false;

		// Sends the current sessionCookie with a PUT on site-session. Unlike the other session
		// methods it declares its exceptions, so callers see failures as thrown exceptions.
		URL sessionUrl = new URL(metadata.domain + "qcbin/rest/site-session");
		HttpURLConnection renewSessionCon = (HttpURLConnection) sessionUrl.openConnection();
		renewSessionCon.setRequestProperty("Cookie",sessionCookie);
		renewSessionCon.addRequestProperty("Content-Type", "application/xml");
		renewSessionCon.addRequestProperty("Accept", "application/xml");
		renewSessionCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);

		renewSessionCon.setRequestMethod("PUT");
		renewSessionCon.connect();

		if(renewSessionCon.getResponseCode() == 200){
			System.out.println("Session Renewable: Success");
			// getHeaderField gives only the last Set-Cookie value, and only its name=value part
			// before the first ';' is kept. With no such header it returns null, split throws, and
			// the exception reaches the caller.
			String lwssoCookie = renewSessionCon.getHeaderField("Set-Cookie").split(";")[0];
			if(createSession(metadata, lwssoCookie)){

				renewSessionFlag = true;
			}else{

				renewSessionFlag=false;
			}
		}else{
			System.out.println("Session Renewable: Failure! ResponseCode: "+renewSessionCon.getResponseCode());
			renewSessionFlag = false;
		}
		renewSessionCon.disconnect();
		return renewSessionFlag;
	}

	/**
	 * This method will create a ALM QC session using lwssoCookie
	 * 
	 * @param lwssoCookie
	 * @return Create session success or not
	 */
	public static boolean createSession(Metadata metadata, String lwssoCookie){

		boolean sessionFlag = false;
		try {
			URL sessionUrl = new URL(metadata.domain + "qcbin/rest/site-session");
			HttpURLConnection createSession = (HttpURLConnection) sessionUrl.openConnection();
			createSession.setRequestMethod("POST");
			// Only the cookie given as lwssoCookie is sent here, with no XSRF header, and success
			// requires 201 rather than 200.
			createSession.setRequestProperty("Cookie",lwssoCookie);
			createSession.connect();

			if(createSession.getResponseCode() == 201){
				System.out.println("createSession: Success");
				// sessionFlag turns true before the cookies are parsed, so an exception while
				// parsing them is printed and the method still returns true.
				sessionFlag = true;
				Map<String, List<String>> values = createSession.getHeaderFields();
				// Cleared first, so a reply whose only cookie is LWSSO_COOKIE_KEY leaves
				// sessionCookie empty.
				sessionCookie="";
				String cookies = "";
				// Example: reply cookies "A=1; Path=/" and "XSRF-TOKEN=t; Path=/" with lwssoCookie
				// "L=9" give cookies "A=1;XSRF-TOKEN=t;", sessionCookie "A=1;XSRF-TOKEN=t;L=9" and
				// xsrfHeaderValue "t".
				for (String cookie : values.get("Set-Cookie")) {

					String content = cookie.split(";")[0];
					cookies += (content+";");
					// A value that itself holds '=' keeps only the text up to that '='. A cookie
					// with no '=' makes nameValue[1] throw, and the catch below handles it.
					String[] nameValue = content.split("=");
					String name = nameValue[0];
					String value = nameValue[1];
					if(name.equalsIgnoreCase("XSRF-TOKEN")){
						xsrfHeaderValue = value;
						metadata.xsrfToken = xsrfHeaderValue;
					}
					// sessionCookie is rewritten at each cookie not named LWSSO_COOKIE_KEY. It
					// therefore ends as every cookie up to the last such one, followed by
					// lwssoCookie.
					if(!name.equalsIgnoreCase("LWSSO_COOKIE_KEY")){
						sessionCookie = cookies+lwssoCookie;

					}
				}
			}else{
				System.out.println("createSession: Failed");
				sessionFlag = false;
			}
			createSession.disconnect();
		} catch(Exception e){
			e.printStackTrace();
		}
		return sessionFlag;
	}

	/**
	 * This method is used to authenticate a user
	 * 
	 * @param metadata
	 * @return list of project      
	 */
	public ArrayList<String> authenticate(Metadata metadata){

		// Stays empty when sign-in, the request or the parsing fails, so callers cannot tell an
		// empty project list from a failure.
		ArrayList<String> projects= new ArrayList<String>();
		boolean signInFlag =false;
		try {
			System.out.println("ALM Authenticating...");
			HttpURLConnection getProjectCon;
			signInFlag = signIn(metadata);
			if(signInFlag){
				// No request method is set, so the request is a GET. getResponseCode below is what
				// sends it.
				URL getProjects = new URL(metadata.domain+getProjectUrl);
				getProjectCon = (HttpURLConnection) getProjects.openConnection();
				getProjectCon.addRequestProperty("Content-Type", "application/xml");
				getProjectCon.addRequestProperty("Accept", "application/xml");
				getProjectCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
				getProjectCon.setRequestProperty("Cookie", sessionCookie);
				
				if(getProjectCon.getResponseCode() == 200){
					System.out.println("Authentication Success!");

					System.out.println("Fetching Projects...");

					String response = readInputStreamToString(getProjectCon);
					getProjectCon.disconnect();
					JSONObject reponseJSON = XML.toJSONObject(response);
					JSONObject projectObject = reponseJSON.getJSONObject("Projects");
					try{ 
						// XML.toJSONObject gives an array only when there are two or more Project
						// elements. With one, getJSONArray throws JSONException and the catch
						// reads the single object instead.
						JSONArray projectArray = projectObject.getJSONArray("Project");

						for (int i=0;i<projectArray.length();i++){
							projects.add(projectArray.getJSONObject(i).get("Name").toString());
						}

					} catch(JSONException e){
						projects.add(projectObject.getJSONObject("Project").get("Name").toString());
					}

					System.out.println("Fetching Projects Success!");
					System.out.println("SignIn Success");

				} else {
					System.out.println("SignIn Failed!");
				}
			}
		}catch (Exception e) {
			System.out.println("Authentication Failed!!!");
			e.printStackTrace();
		}
		return projects;
	}

	/**
	 * This method is used to sign in into ALM
	 * 
	 * @return sign in and session creation success or not
	 */
	public static boolean signIn(Metadata metadata){

		boolean flag = false;
		try {
			URL signIn = new URL(metadata.domain+signInUrl);
			HttpURLConnection authConnection = (HttpURLConnection) signIn.openConnection();
			authConnection.setRequestMethod("POST");
			authConnection.setRequestProperty("Content-Type", "application/xml");
			authConnection.setDoOutput(true);

			// XML.escape replaces the XML special characters in the user name and password, so
			// they cannot break the element structure.
			String authConnectionBody = "<alm-authentication><user>"+XML.escape(String.valueOf(metadata.userName))+"</user>"+
					"<password>"+XML.escape(String.valueOf(metadata.password))+"</password></alm-authentication>";

			// Opening the output stream starts the request, so the connect call after the write
			// has no further effect.
			OutputStreamWriter write = new OutputStreamWriter(authConnection.getOutputStream());
			write.write(authConnectionBody);
			write.flush();
			write.close();
			authConnection.connect();



			// The cookie is read, and stored in metadata, before the status is checked. A reply
			// with no Set-Cookie header makes split throw, and the catch returns false.
			String lwssoCookie = authConnection.getHeaderField("Set-Cookie").split(";")[0];
			metadata.lwssoCookie = lwssoCookie;

			if(authConnection.getResponseCode() == 200){
				System.out.println("Authentication Success");
				boolean sessionFlag = createSession(metadata, lwssoCookie);
				if (sessionFlag){
					flag = true;
					System.out.println("Session Creation Success");
				}else{
					flag = false;
					System.out.println("Session Creation Failed! Retry SignIn!");
				}
			} else {
				flag = false;
				System.out.println("SignIn Failed");
			}
			authConnection.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * fetch the total number of testcases under a test set from App Module of ALM i.e. Test Lab
	 * @param metadata
	 * @param testSetID
	 * @return count of testcases
	 */
	public int getTotalTestcases(Metadata metadata, String testSetID){

		int count=0;
		try {
			// The query selects the instances whose cycle-id is the test set. XML.toJSONObject
			// maps the Entities element's attributes to keys, which is how TotalResults is read.
			URL url = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/test-instances?query={cycle-id["+testSetID+"]}");
			HttpURLConnection getCountConnection = (HttpURLConnection) url.openConnection();

			getCountConnection.setRequestMethod("GET");
			getCountConnection.addRequestProperty("Content-Type", "application/xml");
			getCountConnection.addRequestProperty("Accept", "application/xml");
			getCountConnection.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
			getCountConnection.setRequestProperty("Cookie", sessionCookie);

			// There is no 401 retry here. Any non-200 reply or exception returns 0.
			if(getCountConnection.getResponseCode() == 200){
				String response = readInputStreamToString(getCountConnection);
				JSONObject reponseJSON = XML.toJSONObject(response);
				JSONObject entitiesJSON = reponseJSON.getJSONObject("Entities");
				count = entitiesJSON.getInt("TotalResults");
			} else {
				System.out.println("Get Total Testcase count for test set "+testSetID+" failed! response Code "+getCountConnection.getResponseCode());
			}
			getCountConnection.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;

	}

	/**
	 * Reads the inputstream and returns the string.
	 * @param connection
	 * @return String
	 */
	static String readInputStreamToString(HttpURLConnection connection) {
		// Returns null when reading fails, so callers that parse the result then fail inside their
		// own catch blocks.
		String result = null;
		StringBuffer sb = new StringBuffer();
		BufferedInputStream is = null;
		// getInputStream throws IOException for error statuses, which is why every caller reads
		// only after checking for a 200 reply.
		try {
			is = new BufferedInputStream(connection.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			// readLine drops line terminators, so lines are joined with nothing between them.
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);
			}
			result = sb.toString();
		}

		catch (Exception e) {
			e.printStackTrace();
			result = null;
			if (is != null) {
				try {
					is.close();
				} 
				catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		return result;

	}

	/**
	 * Opens the request of a connection that got 401 once more, with the session that signIn has
	 * just made, because a connection gives only its first response.
	 * @param connection
	 * @param body the body of a PUT, or null
	 * @return the new connection
	 */
	static HttpURLConnection reopen(HttpURLConnection connection, String body) throws IOException {
		// A new connection to the same URL and method is built because the old one holds its first
		// reply. The cookie and token are read from the static fields now, so the retry carries
		// the session that signIn just made.
		HttpURLConnection retry = (HttpURLConnection) connection.getURL().openConnection();
		retry.setRequestMethod(connection.getRequestMethod());
		retry.addRequestProperty("Content-Type", "application/xml");
		retry.addRequestProperty("Accept", "application/xml");
		retry.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
		retry.setRequestProperty("Cookie", sessionCookie);
		// The body is written before any reply is read, because the output stream must be filled
		// before the request is sent.
		if (body != null) {
			retry.setDoOutput(true);
			OutputStreamWriter write = new OutputStreamWriter(retry.getOutputStream());
			write.write(body);
			write.close();
		}
		return retry;
	}

	/**
	 * This method is used to update testcases using testSetId
	 * 
	 * @param metadata
	 * @param testSetID
	 * @param status
	 * @param ignoreExecutedFlag
	 * @return operation success or failure 
	 */
	public boolean updateUsingTestSetId(Metadata metadata, String testSetID, String status, boolean ignoreExecutedFlag){

		boolean f = false;		
		try {
			// page-size=1000 caps one request at 1000 instances. A larger set is not fetched
			// beyond that first page.
			URL testSetUrl = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/test-instances?query={cycle-id["+testSetID+"]}&page-size=1000");
			System.out.println("Updating using TestSetID\nGetting Test Case Details from testSetId: "+testSetID);
			HttpURLConnection getTestSetCon = (HttpURLConnection) testSetUrl.openConnection();
			getTestSetCon.setRequestMethod("GET");
			getTestSetCon.addRequestProperty("Content-Type", "application/xml");
			getTestSetCon.addRequestProperty("Accept", "application/xml");
			getTestSetCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
			getTestSetCon.setRequestProperty("Cookie", sessionCookie);
			int respCode = getTestSetCon.getResponseCode();
			// Only one retry is made. If signIn fails, the retry goes out with the old cookies and
			// its response code decides the outcome.
			if (respCode==401){
				signIn(metadata);
				getTestSetCon = reopen(getTestSetCon, null);
				respCode = getTestSetCon.getResponseCode();
			}
			if (respCode==200) {
				String response = readInputStreamToString(getTestSetCon);
				JSONObject reponseJSON = XML.toJSONObject(response);
				getTestSetCon.disconnect();
				ArrayList<String> testIds = new ArrayList<String>();
				int i = 0;
				JSONObject entitiesJSON = reponseJSON.getJSONObject("Entities");
				// A test set with no instances has no Entity element, so getEntityArray throws and
				// the catch returns false.
				JSONArray jsonarray = getEntityArray(entitiesJSON);
				for (i = 0; i < jsonarray.length(); i++) { //looping entity, fields from json
					String fieldTestId = "";
					String fieldStatus = "";
					JSONObject entity = jsonarray.getJSONObject(i);
					JSONObject entityFields = entity.getJSONObject("Fields");
					JSONArray entityField = entityFields.getJSONArray("Field");

					for (int j = 0; j < entityField.length(); j++) {
						JSONObject field = entityField.getJSONObject(j);
						String name = field.getString("Name");
						// Fields are matched by Name. A missing test-id or status leaves "", and a
						// repeated one keeps its last value.
						if("test-id".equals(name)){
							fieldTestId = field.get("Value").toString();
						} else if("status".equals(name)){
							fieldStatus = field.get("Value").toString();
						}
					}
					System.out.print("test-id: "+fieldTestId+"\t Status: "+fieldStatus);
					// Only the exact, case-sensitive "Passed" skips a test. Any other status,
					// including an empty one, is added.
					if(ignoreExecutedFlag) {
						if(!fieldStatus.equals("Passed")){
							System.out.print(" - Added for execution\n");
							testIds.add(fieldTestId);
						}else{
							System.out.print(" - Not Added for execution\n");
						}
					}else{
						System.out.println();
						testIds.add(fieldTestId);
					}
				}
				System.out.println("Total TestCases to execute from testset: "+testIds.size());

				for (i = 0; i < testIds.size(); i++) {
					// Renews before tests 0, 10, 20 and so on: 25 tests renew 3 times. An
					// exception from renewSession ends the loop through the catch, and f keeps its
					// value at that point.
					if(i%10==0) {  //renew session every 10 testcases
						renewSession(metadata);
					}

					System.out.println("Executing Test CaseID: "+testIds.get(i));

					// f is true only when every test's update succeeded. With no tests to run it stays
					// false.
					boolean flag = AlmFunctions.almResultUpdate(metadata, testSetID, testIds.get(i),status);

					// Example: results true, false, true give f values true, false, false.
					if(!flag) {
						f = false;
					} else if(i == 0) {
						f = true;
					}
				}
				if(f) {
					System.out.println("Results Updated on ALM");
				}
			} else {
				System.out.println("Getting Test Case Details from testSetId: "+testSetID+" failed! response code is not 200");
				f = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * This method is used to update results in ALM at test level
	 * @param metadata
	 * @param testSetID
	 * @param testID
	 * @param Status
	 * @return whether the test steps were updated
	 */
	public static boolean almResultUpdate(Metadata metadata, String testSetID, String testID,String Status){

		boolean flag = false;
		try {
			// The PUT goes to the collection URL, with the query picking the instance by both test
			// set and test id.
			URL testInstanceUrl = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/test-instances?query={cycle-id["+testSetID+"];test-id["+testID+"]}");
			System.out.println("Getting TestCase Instances for the Test Case ID: "+testID);
			HttpURLConnection connection = (HttpURLConnection) testInstanceUrl.openConnection();
			connection.setRequestMethod("PUT");
			connection.addRequestProperty("Content-Type", "application/xml");
			connection.addRequestProperty("Accept", "application/xml");
			connection.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
			connection.setRequestProperty("Cookie", sessionCookie);
			connection.setDoOutput(true);

			// Status goes into the XML unescaped, so it must not contain markup characters.
			String testInstanceUpdateBody = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Entity Type=\"test-instance\"><Fields><Field Name=\"status\"><Value>"+Status+"</Value></Field></Fields></Entity>";

			OutputStreamWriter write = new OutputStreamWriter(connection.getOutputStream());
			write.write(testInstanceUpdateBody);
			write.flush();
			write.close();
			connection.connect();
			
			int respCode = connection.getResponseCode();

			// Same single retry as the GET paths, with the body resent because the PUT carries
			// data.
			if (respCode==401){
				signIn(metadata);
				connection = reopen(connection, testInstanceUpdateBody);
				respCode = connection.getResponseCode();
			}
			if(respCode != 200) {
				System.out.println("Could not update the result to ALM at testcase level.");
			} else {
				System.out.println("Status updated for Test Instance in ALM at testcase level.");
				flag = true;
			}
			// The steps are updated whether or not the instance update succeeded.
			boolean stepFlag=AlmFunctions.updatestep(metadata, testSetID, testID, Status);
			if (stepFlag){
				System.out.println("Status updated for Test Steps of TestId: "+testID+" in ALM.");
			}
			// The instance result is overwritten, so only the step result is returned.
			flag = stepFlag;
			connection.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * This method will update result to ALM for individual 
	 * Step Id's
	 * 
	 * @param metadata
	 * @param testSetID
	 * @param testID
	 * @param status
	 * @return operation success or failure
	 */
	public static boolean updatestep(Metadata metadata, String testSetID, String testID,String status) {

		boolean flag = false;
		// runIds gathers run ids. runStepIds gathers step ids for one run at a time and is cleared
		// after each run.
		ArrayList<String> runIds = new ArrayList<>();
		ArrayList<String> runStepIds = new ArrayList<>();
		try {
			// Runs are queried by test set and test. With no run, getFieldsArray throws and the
			// catch returns false.
			URL runsUrl = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/runs?query={cycle-id["+testSetID+"];test-id["+testID+"]}");
			System.out.println("Getting Test Case Run Instances: "+testID);
			HttpURLConnection getRunsCon = (HttpURLConnection) runsUrl.openConnection();
			getRunsCon.setRequestMethod("GET");
			getRunsCon.addRequestProperty("Content-Type", "application/xml");
			getRunsCon.addRequestProperty("Accept", "application/xml");
			getRunsCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
			getRunsCon.setRequestProperty("Cookie", sessionCookie);
			int respCode = getRunsCon.getResponseCode();

			if (respCode==401){
				signIn(metadata);
				getRunsCon = reopen(getRunsCon, null);
				respCode = getRunsCon.getResponseCode();
			}
			if (respCode==200) {
				String response = readInputStreamToString(getRunsCon);
				JSONObject xmlJSONObj = XML.toJSONObject(response);

				JSONObject entitiesJSON = xmlJSONObj.getJSONObject("Entities");
				JSONArray runFields = getFieldsArray(entitiesJSON);

				// getFieldsArray yields the fields of only one run (the sole one, or the last when
				// there are several), so runIds holds the id found there.
				for (int j = 0; j < runFields.length(); j++) {
					JSONObject field = runFields.getJSONObject(j);
					String name = field.getString("Name");
					if("id".equals(name)){
						String value = field.get("Value").toString();
						System.out.println(value);
						runIds.add(value);
					}
				}
				for (String runId : runIds) {
					// The step list of each collected run is fetched and then its steps are
					// updated one by one.
					URL runStepsUrl = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/runs/"+runId+"/run-steps/");

					HttpURLConnection getRunStepsCon = (HttpURLConnection) runStepsUrl.openConnection();
					System.out.println("Get StepIds for run instance: "+runId);
					getRunStepsCon.setRequestMethod("GET");
					getRunStepsCon.addRequestProperty("Content-Type", "application/xml");
					getRunStepsCon.addRequestProperty("Accept", "application/xml");
					getRunStepsCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
					getRunStepsCon.setRequestProperty("Cookie", sessionCookie);

					int runStepsRespCode = getRunStepsCon.getResponseCode();

					// One retry after signIn, as for the run query above.
					if (runStepsRespCode==401){
						signIn(metadata);
						getRunStepsCon = reopen(getRunStepsCon, null);
						runStepsRespCode = getRunStepsCon.getResponseCode();
					}
					if (runStepsRespCode==200) {
						String runStepsResponse = readInputStreamToString(getRunStepsCon);
						getRunStepsCon.disconnect();
						//Check number of steps
						String count = runStepsResponse.substring(79, 84);
						// Five characters at offsets 79 to 83 of the reply are split at '>', and
						// every occurrence of the last character of the first piece is removed
						// before parseInt. A reply shorter than 84 characters, or a result that is
						// not an integer, throws, and the method returns the current flag through
						// the catch.
						String [] no = count.split(">");

						int number = Integer.parseInt(no[0].replace(no[0].substring(no[0].length() - 1), ""));
						System.out.println("no of steps :"+number);

						JSONObject runStepsJSON = XML.toJSONObject(runStepsResponse);
						JSONObject runStepsEntitiesJSON = runStepsJSON.getJSONObject("Entities");
						// The parsed count chooses between reading Entity as one object or as an
						// array. A count of zero or less collects no steps, and nothing is updated
						// for this run.
						if(number == 1){
							JSONObject entity = runStepsEntitiesJSON.getJSONObject("Entity");
							JSONObject entityFields = entity.getJSONObject("Fields");
							JSONArray entityField = entityFields.getJSONArray("Field");

							for (int j = 0; j < entityField.length(); j++) {
								JSONObject field = entityField.getJSONObject(j);
								String name = field.getString("Name");
								if("id".equals(name)){
									String value = field.get("Value").toString();
									System.out.println(value);
									runStepIds.add(value);
								}
							}
						}
						else if(number > 1){
							JSONArray jSONArray = runStepsEntitiesJSON.getJSONArray("Entity");
							for (int i = 0; i < jSONArray.length(); i++) {
								JSONObject entity = jSONArray.getJSONObject(i);
								JSONObject entityFields = entity.getJSONObject("Fields");
								JSONArray entityField = entityFields.getJSONArray("Field");
								for (int j = 0; j < entityField.length(); j++) {
									JSONObject field = entityField.getJSONObject(j);
									String name = field.getString("Name");
									if("id".equals(name)){
										String value = field.get("Value").toString();
										System.out.println(value);
										runStepIds.add(value);
									}
								}
							}
						}
						for(String stepId : runStepIds){
							System.out.println("Test Step execution for stepId: "+stepId);
							// Each step is updated through its own URL under the run.
							URL runStepUpdateUrl = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/runs/"+runId+"/run-steps/"+stepId);
							HttpURLConnection runStepUpdateCon = (HttpURLConnection) runStepUpdateUrl.openConnection();
							runStepUpdateCon.setRequestMethod("PUT");
							runStepUpdateCon.addRequestProperty("Content-Type", "application/xml");
							runStepUpdateCon.addRequestProperty("Accept", "application/xml");
							runStepUpdateCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
							runStepUpdateCon.setRequestProperty("Cookie", sessionCookie);
							runStepUpdateCon.setDoOutput(true);
							// A status that is neither Passed nor Failed, compared here ignoring
							// case, leaves expStatus null, and the concatenation writes the text
							// "null" into the actual field.
							String expStatus = null;
							if(status.equalsIgnoreCase("Passed")){
								expStatus = "Working fine as expected";
							}else if(status.equalsIgnoreCase("Failed")){

								expStatus = "Not as expected";

							}
							String runStepUpdateBody = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Entity Type=\"run-step\"><Fields><Field Name=\"status\"><Value>"+status+"</Value></Field><Field Name=\"actual\"><Value>"+expStatus+"</Value></Field></Fields></Entity>";

							OutputStreamWriter runStepWriter = new OutputStreamWriter(runStepUpdateCon.getOutputStream());
							runStepWriter.write(runStepUpdateBody);
							runStepWriter.flush();
							runStepWriter.close();

							// The retry is sent with the same body after a new signIn.
							int stepUpdateRespCode = runStepUpdateCon.getResponseCode();
							if (runStepUpdateCon.getResponseCode()==401){
								signIn(metadata);
								runStepUpdateCon = reopen(runStepUpdateCon, runStepUpdateBody);
								stepUpdateRespCode = runStepUpdateCon.getResponseCode();
							}
							// flag holds the result of the last step updated, across all runs.
							// Example: step replies 200, 500, 200 return true.
							if(stepUpdateRespCode != 200) {
								flag = false;
								System.out.println("Could not update the result to ALM. ResponseCode: "+runStepUpdateCon.getResponseCode());
							} else {
								System.out.println("Result updated in ALM.");
								flag = true;
								runStepUpdateCon.disconnect();
							}
						}
						// Cleared so the next run's step ids are not mixed with this run's.
						runStepIds.clear();

					}else {
						// A failed step fetch only prints a message. flag keeps the value from
						// earlier runs.
						System.out.println("Get StepIds for run instance: "+runId+" failed! Response Code: "+getRunStepsCon.getResponseCode());
					}
				}
			}else {
				System.out.println("Getting Test Case Run Instances: "+testID+" failed! Response Code: "+getRunsCon.getResponseCode());
			}
			getRunsCon.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;

	}

	/**
	 * using testlab id and test case id individual testcases will be updated
	 * 
	 * @param metadata
	 * @param testSetID
	 * @param testCaseIds
	 * @param status
	 * @return operation success or failure
	 */
	public boolean updateUsingTestsetAndTestcaseid(Metadata metadata, String testSetID,String[] testCaseIds,String status){

		boolean flag=false;
		try {
			// Ids are printed untrimmed and updated trimmed. The call sits left of &&, so it runs
			// for every id even after a failure. Example: results true, false, true give flag
			// values true, false, false. A null array throws, and the method returns false.
			for (int i = 0; i < testCaseIds.length; i++) {
				System.out.println(testCaseIds[i]);
				// Each id is trimmed, and flag stays true only while every id's update succeeds. An
				// empty array gives false.
				flag = AlmFunctions.almResultUpdate(metadata, testSetID, testCaseIds[i].trim(), status) && (i == 0 || flag);
			}
			if(flag) {
				System.out.println("Results Updated in ALM");
			} else {
				System.out.println("Could not update the result to ALM.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * This method is used to update testcases except exclude list
	 * 
	 * @param metadata
	 * @param testSetID
	 * @param testCaseIds
	 * @param status
	 * @return operation success or failure
	 */
	public boolean updateUsingTestSetIdExcludeTestCase(Metadata metadata, String testSetID, String[] testCaseIds, String status) {

		// f starts true and only a failed request or update, or an error, clears it, so a set where
		// every test is excluded returns true.
		boolean f = true;
		try {			
			URL testInstancesUrl = new URL(metadata.domain+"qcbin/rest/domains/PRODUCTION/projects/"+metadata.project+"/test-instances?query={cycle-id["+testSetID+"]}&page-size=1000");
			HttpURLConnection getInstancesCon = (HttpURLConnection) testInstancesUrl.openConnection();

			getInstancesCon.setRequestMethod("GET");
			getInstancesCon.addRequestProperty("Content-Type", "application/xml");
			getInstancesCon.addRequestProperty("Accept", "application/xml");
			getInstancesCon.setRequestProperty("X-XSRF-TOKEN", xsrfHeaderValue);
			getInstancesCon.setRequestProperty("Cookie", sessionCookie);
			// One retry after signIn. The response code checked next is the retried connection's.
			if(getInstancesCon.getResponseCode() == 401) {
				signIn(metadata);
				getInstancesCon = reopen(getInstancesCon, null);
			}
			if(getInstancesCon.getResponseCode() == 200) {
				String response = readInputStreamToString(getInstancesCon);
				JSONObject reponseJSON = XML.toJSONObject(response);
				getInstancesCon.disconnect();
				ArrayList<String> testIds = new ArrayList<String>();
				int i = 0;
				int j = 0;
				JSONObject entitiesJSON = reponseJSON.getJSONObject("Entities");
				JSONArray jsonarray = getEntityArray(entitiesJSON);
				for (i = 0; i < jsonarray.length(); i++) { //looping entity, fields from json
					JSONObject entity = jsonarray.getJSONObject(i);
					JSONObject entityFields = entity.getJSONObject("Fields");
					JSONArray entityField = entityFields.getJSONArray("Field");

					for (j = 0; j < entityField.length(); j++) {
						JSONObject field = entityField.getJSONObject(j);
						String name = field.getString("Name");
						if("test-id".equals(name)){
							String value = field.get("Value").toString();
							testIds.add(value);
						}
					}
				}
				for (i = 0; i < testIds.size(); i++) {
					// Exclusion is an exact string match against the ids from the reply, and the
					// excluded ids are not trimmed here. A test id that appears on several
					// instances is updated once for each instance.
					if(!Arrays.asList(testCaseIds).contains(testIds.get(i))) {
						System.out.println(testIds.get(i));
						boolean flag = AlmFunctions.almResultUpdate(metadata, testSetID, testIds.get(i),status);
						if(!flag) {
							f = false;
						}
					}
				}
				if(f) {
					System.out.println("Results Updated on ALM");
				} else {
					System.out.println("Could not update the result to ALM.");
				}
			} else {
				// Reached on any non-200 reply, including a retry that still gets 401.
				System.out.println("Getting TestInstances for Test Set Id "+testSetID+" failed! Response Code: "+getInstancesCon.getResponseCode());
				f = false;
			}
			getInstancesCon.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			f = false;
		}
		return f;

	}

	/**
	 * Returns the Entity elements as an array. XML.toJSONObject turns a single Entity element into
	 * an object, so it is wrapped; a missing Entity throws to the caller.
	 * 
	 * @param entitiesJson
	 * @return the entities array
	 */
	public static JSONArray getEntityArray(JSONObject entitiesJson) {
		// optJSONArray gives null when Entity is a single object or absent. In those cases get
		// either wraps the object or throws JSONException.
		JSONArray entityJsonArray = entitiesJson.optJSONArray("Entity");
		if (entityJsonArray == null) {
			entityJsonArray = new JSONArray().put(entitiesJson.get("Entity"));
		}
		return entityJsonArray;
	}

	/**
	 * Returns the "Field" array of the single entity, or of the last entity
	 * when there are several.
	 * 
	 * @param entitiesJson
	 * @return the fields array
	 */
	public static JSONArray getFieldsArray(JSONObject entitiesJson) {
		JSONArray fieldJsonArray = null;
		try{
			// The single-entity path. When Entity is an array, getJSONObject throws and the catch
			// walks the array instead.
			JSONObject entityJsonObject = entitiesJson.getJSONObject("Entity");
			JSONObject fieldsJsonObject = entityJsonObject.getJSONObject("Fields");
			fieldJsonArray = fieldsJsonObject.getJSONArray("Field");

			return fieldJsonArray;
		}catch (Exception e) {

			// Each pass overwrites fieldJsonArray, so the last entity's fields are returned. If
			// Entity is missing or is an object without Fields, this getJSONArray throws to the
			// caller.
			JSONArray entityJsonArray = entitiesJson.getJSONArray("Entity");
			for (int i = 0; i < entityJsonArray.length(); i++) {
				JSONObject entity = entityJsonArray.getJSONObject(i);
				JSONObject fieldsJsonObject = entity.getJSONObject("Fields");
				fieldJsonArray = fieldsJsonObject.getJSONArray("Field");

			}
			return fieldJsonArray;
		}



	}
}
