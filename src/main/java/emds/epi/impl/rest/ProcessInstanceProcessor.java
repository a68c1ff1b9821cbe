/*
 * Runs one REST call as a process instance in two phases. start maps the incoming variables into
 * fresh process arguments through the request evaluator and asks the ProcessEngine to create an
 * instance at the stored start event. When a callback is given, start also registers a PROCESS_END
 * handler so the callback learns when the instance ends. finish later copies result variables into
 * the response target through the response evaluator. All fields are set in the constructor, and
 * this class only reads them.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessCreationHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.dispatcher.ProcessActionToDispatcherHandler;
import emds.epi.impl.processengine.LocalVars;

import java.util.logging.Logger;

public class ProcessInstanceProcessor implements Processor {

	/**
	 * Uses the same logger category as RequestContentWriter.
	 */
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	/**
	 * Null when the mapping had no request assignments; start then passes empty arguments.
	 */
	AssignmentExpressionEvaluator requestAssignment;
	/**
	 * Null when the mapping had no response assignments; finish then leaves the target untouched.
	 */
	AssignmentExpressionEvaluator responseAssignment;
	private Reference<ProcessModell> processModelRef;
	/**
	 * ID of the untriggered start event chosen by ProcessInstanceFactory.
	 */
	private int startEventId;
	private boolean processMassData;
	private boolean synchronous;
	
	public ProcessInstanceProcessor(AssignmentExpressionEvaluator requestAssignment,
			AssignmentExpressionEvaluator responseAssignment, Reference<ProcessModell> processModelRef,
			int startEventId, boolean processMassData, boolean isSynchronous) {
		this.requestAssignment = requestAssignment;
		this.responseAssignment = responseAssignment;
		this.processModelRef = processModelRef;
		this.startEventId = startEventId;
		this.processMassData = processMassData;
		this.synchronous = isSynchronous;
	}
	

	@Override
	public boolean handleMassData() {
		return processMassData;
	}


	@Override
	public boolean isSynchronous() {
		return synchronous;
	}


	@Override
	public void start(MethodName method, String servletPath, VariableContainer vars, final EndOfOperationHandler callback) 
			throws EpiBaseException {
		// Arguments start empty and are filled only by the request evaluator.
		LocalVars processArguments = new LocalVars();
		if ( requestAssignment != null )
			requestAssignment.evaluate(vars, processArguments);
		ProcessCreationHandler processCreationHandler = null;
		// Without a callback no creation handler is passed, so nothing is registered for process
		// end.
		if ( callback != null ) {
			processCreationHandler = new ProcessCreationHandler() {
				@Override
				public void onProcessCeration(ProcessInstance processInstance, ProcessToken rootToken) {
					// The handler is registered from the creation hook, so it is attached to this
					// new instance; it wraps the final callback parameter.
					processInstance.registerProcessAction(ProcessAction.PROCESS_END, 
							new ProcessActionToDispatcherHandler(callback));
				}
	
				@Override
				public int getDerivedPriority(int defaultPriority) {
					// Ignores defaultPriority and returns the priority of the RuntimeContext
					// current when the engine calls this hook.
					return RuntimeContext.obtainContext().getPriority();
				}
			};
		}
		logger.info("creating process instance to handle HTTP " + method);
		ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine",
				ProcessEngine.class);
		// Passes the optional creation handler together with the name "RESTMethod", the model, the
		// start event, the arguments and the current user info.
		processEngine.createProcessInstance("RESTMethod", processModelRef, startEventId,
				processArguments, processCreationHandler, null, null, false,
				SecurityContext.getUserInfo(), false, false, false, false, null, null);
	}

	@Override
	public void finish(MethodName method, String servletPath, VariableContainer source, VariableContainer target)
			throws EpiBaseException {
		// Without a response evaluator nothing is copied from source to target.
		if ( responseAssignment != null ) {
			logger.config("assign response to REST caller");
			responseAssignment.evaluate(source, target);
		}
	}

	
}
