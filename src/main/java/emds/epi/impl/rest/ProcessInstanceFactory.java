/*
 * Builds a Processor that runs a process model for a REST service mapping. It loads the mapping's
 * service interface and process model through the persistence service's scenario reader. It then
 * prepares evaluators that map request parameters into the process's input parameters, and the
 * process's output parameters into response parameters. It also finds the start event. The
 * resulting ProcessInstanceProcessor carries these along with the model reference, the model's
 * mass-data flag and the caller's synchronous flag.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceMapping;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

public class ProcessInstanceFactory implements ProcessorFactory {

	@Override
	public Processor buildProcessor(ServiceMapping serviceMapping, boolean isSynchronous)
			throws EpiBaseException {
		Reference<ServiceInterface> serviceInterfaceRef = serviceMapping.getServiceInterface();
		Reference<ProcessModell> processModelRef = serviceMapping.getTechnicalElement();
		
		// preload base information
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		// The service interface is loaded through the reader of the process model's scenario, not
		// through a scenario of its own.
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(
				processModelRef.getProcessScenarioID()); 
		ServiceInterface serviceInterface = processScenario.load(serviceInterfaceRef);
		ProcessModell processModel = processScenario.load(processModelRef);
		
		// Each evaluator stays null when the mapping has no assignment list for that direction,
		// and the processor then skips that mapping step.
		AssignmentExpressionEvaluator requestAssignment = null;
		AssignmentExpressionEvaluator responseAssignment = null;
		
		List<Parameter> processParameters = processModel.getProperties();
		List<Assignment> requestAssignments = serviceMapping.getRequestAssignment();
		List<Assignment> responseAssignments = serviceMapping.getResponseAssignment();

		if ( requestAssignments != null ) {
			List<Parameter> requestParameters = serviceInterface.getRequestParameters();
			// Request values flow from the interface's request parameters into the process
			// properties kept by INPUT_FILTER.
			requestAssignment = new AssignmentExpressionEvaluator(serviceInterface, requestAssignments,
					requestParameters,
					TypeHelper.filterParameters(processParameters, TypeHelper.INPUT_FILTER, false),serviceMapping.getNamespaceDeclarations());
		}

		if (responseAssignments != null) {
			List<Parameter> responseParameters = serviceInterface.getResponseParameters();
			// The response direction swaps the roles: process properties kept by OUTPUT_FILTER
			// feed the interface's response parameters.
			responseAssignment = new AssignmentExpressionEvaluator(serviceInterface, responseAssignments,
					TypeHelper.filterParameters(processParameters, TypeHelper.OUTPUT_FILTER, false), responseParameters,serviceMapping.getNamespaceDeclarations());
		}
		
		// determine start event
		int startEventId = -1;
		// Takes the first EventStart without a trigger, in the order getFlowObjects returns them,
		// and skips start events with a trigger. For example, [start with trigger, start without
		// trigger with ID 7] gives startEventId 7.
		for ( FlowObject flowObject : processModel.getFlowObjects() ) {
			if ( !( flowObject instanceof EventStart ))
				continue;
			EventStart start = (EventStart)flowObject;
			
			if ( start.getTrigger() == null ) {
				startEventId = start.getID();
				break;
			}
		}
		// Any ID below zero, including the -1 sentinel, counts as not found. Building then fails
		// with ConfigurationException instead of returning a processor.
		if ( startEventId < 0 )
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.process_model_has_no_suitable_startevent"));

		// create result object 
		return new ProcessInstanceProcessor(requestAssignment, responseAssignment, processModelRef,
				startEventId, processModel.isMassData(), isSynchronous);
	}

}
