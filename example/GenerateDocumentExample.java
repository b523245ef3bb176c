// The example: plays a Mendix Java action that generates a document, and the host around it (both stand-ins in stubs/).
// Arguments: username, microflow name, options.

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.systemwideinterfaces.core.IDataType;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import generatedocument.GenerateDocumentService;

import java.util.Map;

import uk.dorrorio.templator4mx.Templator;

public class GenerateDocumentExample {
	public static void main(String[] args) throws Exception {
		Core.startRuntime();
		// The arguments are the function key, the remaining request count and the remaining page
		// count. The same key goes last to generateFromTemplate, and the service answers 401 to
		// any other key.
		GenerateDocumentService service = new GenerateDocumentService("example-function-key", 100, 500);
		int status = 0;
		try {
			Core.addUser("demo", "User");
			Core.addEntity("Sales.Invoice", true, null);
			Map<String, IDataType> parameters = Map.of("Invoice", new Core.DataType(IDataType.DataTypeEnum.Object, false, "Sales.Invoice"));
			Core.addMicroflow("Sales.Invoice_Print", parameters, "User");
			Core.addMicroflow("Sales.Invoice_Delete", parameters, "Administrator");
			// Invoice 1001 is not new and is readable by the User role, which demo holds.
			IMendixObject invoice = Core.addObject("Sales.Invoice", 1001, false, "User");
			// args[2] is the options, args[0] the username and args[1] the microflow. With a null
			// session, one is made for the username, and the document is copied to standard
			// output.
			Templator.INSTANCE.generateFromTemplate(args[2], args[0], null, args[1], invoice, null, service.getUrl(), null, true,
					service.getPublicKey(), stream -> stream.transferTo(System.out), "example-function-key");
		} catch(CoreException e) {
			// The service's error text sits on a cause, not on the CoreException itself.
			for(Throwable t = e; t != null; t = t.getCause()) {
				System.err.println(t.getMessage());
			}
			status = 1;
		} finally {
			service.stop();
			Core.stopRuntime();
		}
		// Exit comes after finally, so both servers are stopped first. Exceptions other than
		// CoreException propagate out of main.
		if(status != 0) {
			System.exit(status);
		}
	}
}
