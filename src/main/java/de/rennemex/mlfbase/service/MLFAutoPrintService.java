/*
 * Sends a print job to a SOAP print service in five ordered calls: check the plant key, list the
 * print engines, create a job on the engine whose name matches printerName, add the field content,
 * then execute the job. print drives the sequence and turns each failed step into an Exception
 * whose text comes from the Settings module, with %@ replaced by the plant key or printer name
 * where the text contains it. Every helper builds a SOAP 1.1 envelope in .NET style and posts it
 * to the stored service URL with ?WSDL appended. Errors inside a call become false or null for
 * print to check.
 */
package de.rennemex.mlfbase.service;

import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MLFAutoPrintService {

    /**
     * Set at the start of each print call; every helper reads it to build its endpoint, so the
     * helpers work only after print has set it.
     */
    private String autoPrintServiceUrl;
    /**
     * GUID of the engine chosen for the current job; reset to null on each call so a match from an
     * earlier call cannot carry over.
     */
    private String currentGuidForPrint=null;
    private String ErrorMessage="";

    public void print(String autoPrintService, String plantKey, String printerName, String template, String content) throws Exception {

        autoPrintServiceUrl = autoPrintService;
        currentGuidForPrint = null;

        try {
            // A key counts as available only when the service answers with the text 1; a transport
            // error also reads as unavailable.
            boolean isAvailable = isKeyAvailable(plantKey);

            if (!isAvailable) {
                String errorMessage = PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineErrorUnknownBranchID");
                throw new Exception(errorMessage);
            }

            Map<String, String> engines = getPrintEEngines(plantKey);

            // Null means the engine lookup call failed; an empty map passes this check and ends in
            // the engine-not-found error below.
            if (engines == null) {
                String errorMessage = PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineErrorNoEnginesFound");
                if (errorMessage.contains("%@")){
                    errorMessage = errorMessage.replace("%@", plantKey);
                }
                throw new Exception(errorMessage);
            }

            // Scans every engine and removes each entry as it goes, so the map is empty
            // afterwards; a null printerName never matches, because each key's equals receives
            // null.
            Iterator it = engines.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                if (pairs.getKey().equals(printerName)) {
                    currentGuidForPrint = (String) pairs.getValue();
                }
                it.remove();
            }

            if (currentGuidForPrint == null) {
                String errorMessage = PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineErrorEngineNotFound");
                if (errorMessage.contains("%@")) {
                    // A null or blank printer name is shown as a single space, so the message
                    // still reads without the placeholder.
                    if (printerName != null && printerName.trim().length() != 0) {
                        errorMessage = errorMessage.replace("%@", printerName);
                    } else {
                        errorMessage = errorMessage.replace("%@", " ");
                    }
                }
                throw new Exception(errorMessage);
            }

            // The service's text answer is taken as the job GUID that the content and execute
            // calls both use.
            String printJobGuid = createPrintJob(plantKey, currentGuidForPrint);

            if (printJobGuid == null) {
                String errorMessage = PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineErrorOnCreateJob");
                throw new Exception(errorMessage);
            }

            boolean contentGenerated = addPrintJobContent(printJobGuid, template, content);

            if (!contentGenerated) {
                String errorMessage = PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineErrorOnAddContent");
                throw new Exception(errorMessage);
            }

            boolean jobExecuted = executePrintJob(printJobGuid);

            if (!jobExecuted) {
                String errorMessage = PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineErrorOnExecuteJob");
                throw new Exception(errorMessage);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private boolean isKeyAvailable(String plantKey) throws Exception {

        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME_IS_KEY_AVAILABLE;
        String METHOD_TO_CALL = autoPrintServiceUrl.toString() + "?WSDL";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_IS_KEY_AVAILABLE);
        request.addProperty("plantKey", plantKey);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet switches ksoap2 to .NET-style serialization; the same envelope settings recur in
        // every helper.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_TO_CALL);
        httpTransport.debug = true;
        try {
            httpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            // An answer that is not a primitive fails the cast and lands in the catch, returning
            // false just like a transport error.
            return resultsRequestSOAP.toString().equals("1");
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, String> getPrintEEngines(String plantKey) throws Exception {
        Map<String, String> engines = new HashMap<String, String>();
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME_GET_ENGINES;
        String METHOD_TO_CALL = autoPrintServiceUrl.toString() + "?WSDL";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_ENGINES);
        request.addProperty("plantKey", plantKey);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_TO_CALL);
        httpTransport.debug = true;
        try {
            httpTransport.call(SOAP_ACTION, envelope);

            SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();
            for (int i = 0; i < resultsRequestSOAP.getPropertyCount(); i++) {
                Object property = resultsRequestSOAP.getProperty(i);
                // Only complex child entries are read, each giving a name to GUID pair; if an
                // engine name repeats, the GUID read last wins.
                if (property instanceof SoapObject) {
                    SoapObject soapEntry = (SoapObject) property;
                    String guid = soapEntry.getProperty("PrintEngineGuid").toString();
                    String name = soapEntry.getProperty("PrintEngineName").toString();
                    engines.put(name, guid);
                }
            }
            return engines;
        } catch (Exception e) {
            return null;
        }
    }

    private String createPrintJob(String plantKey, String currentGuidForPrint) throws Exception {
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME_CREATE_PRINT_JOB;
        String METHOD_TO_CALL = autoPrintServiceUrl.toString() + "?WSDL";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_CREATE_PRINT_JOB);

        request.addProperty("plantKey", plantKey);
        request.addProperty("PrintEngineGuid", currentGuidForPrint);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_TO_CALL);
        httpTransport.debug = true;
        try {
            httpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            // A null response makes toString throw, which the catch turns into null, the value
            // print checks for.
            return resultsRequestSOAP.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean addPrintJobContent(String printJobGuid, String template, String content) throws Exception {
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME_ADD_PRINT_JOB_CONTENT;
        String METHOD_TO_CALL = autoPrintServiceUrl.toString() + "?WSDL";

        // Wrapper holding one ArticleItem child per content entry; it is sent as the
        // articleEntries parameter of the request built below.
        SoapObject articleEntryObject = new SoapObject(NAMESPACE, METHOD_NAME_ADD_PRINT_JOB_CONTENT);
        // content entries are separated by "//", each as "name==>value"
        String[] entries = content.split("//");

        for (String entry : entries) {
            // For "Price==>1.99//Note==>//Name==>Milk" the middle entry splits to just Note,
            // because split drops trailing empty strings, so it is skipped and two ArticleItem
            // children are sent; for "a==>b==>c" the name is a, the value b, and c is dropped.
            if (entry.equals("") || entry.split("==>").length <= 1) {
                continue;
            }
            SoapObject articleItem = new SoapObject();
            PropertyInfo fieldName = new PropertyInfo();
            fieldName.setType(String.class);
            fieldName.setName("FieldName");
            fieldName.setValue(entry.split("==>")[0]);
            articleItem.addProperty(fieldName);

            PropertyInfo fieldValue = new PropertyInfo();
            fieldValue.setType(String.class);
            fieldValue.setName("FieldValue");
            fieldValue.setValue(entry.split("==>")[1]);
            articleItem.addProperty(fieldValue);

            PropertyInfo articleInfo = new PropertyInfo();
            articleInfo.setType(articleItem.getClass());
            articleInfo.setName("ArticleItem");
            articleInfo.setValue(articleItem);
            articleEntryObject.addProperty(articleInfo);
        }



        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_ADD_PRINT_JOB_CONTENT);
        request.addProperty("printJobGuid", printJobGuid);
        request.addProperty("VorlagenName", template);
        request.addProperty("articleEntries", articleEntryObject);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        // implicitTypes stops ksoap2 from writing xsi:type attributes on the serialized values.
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_TO_CALL);
        httpTransport.debug = true;
        try {
            // Success here means only that the call finished without an exception; the response is
            // not inspected.
            httpTransport.call(SOAP_ACTION, envelope);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean executePrintJob(String printJobGuid) throws Exception {

        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME_EXECUTE_PRINT_JOB;
        String METHOD_TO_CALL = autoPrintServiceUrl.toString() + "?WSDL";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_EXECUTE_PRINT_JOB);
        request.addProperty("printJobGuid", printJobGuid);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_TO_CALL);
        httpTransport.debug = true;
        try {
            httpTransport.call(SOAP_ACTION, envelope);
            // The cast and the toString call make a missing or non-primitive answer throw, and the
            // catch reports that as a failed execution.
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            resultsRequestSOAP.toString();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each SOAP action is this namespace, a slash and the method name, for example the namespace
     * followed by /createPrintJob.
     */
    private static final String NAMESPACE = "http://tempuri.org/BusinessService/AutoPrint";
    private static final String METHOD_NAME_IS_KEY_AVAILABLE = "isKeyAvailable";
    private static final String METHOD_NAME_GET_ENGINES = "getPrintEngines";
    private static final String METHOD_NAME_CREATE_PRINT_JOB = "createPrintJob";
    private static final String METHOD_NAME_ADD_PRINT_JOB_CONTENT = "addPrintJobContent";
    private static final String METHOD_NAME_EXECUTE_PRINT_JOB = "executePrintJob";
}
