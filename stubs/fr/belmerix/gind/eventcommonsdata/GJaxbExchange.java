// Stand-in for the framework's event commons data: one monitored message exchange.
package fr.belmerix.gind.eventcommonsdata;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class GJaxbExchange {

	private String address;
	private String endpoint;
	private String exchangeId;
	private String collaborationName;
	private String knowledgeSpaceName;
	private GJaxbPatternType pattern;
	private String processInstanceId;
	private QName processQName;
	private String taskId;
	private String taskName;
	private GJaxbProcessStatusType processStatus;
	private String in;
	private String out;
	private String fault;
	private XMLGregorianCalendar startDate;
	private XMLGregorianCalendar endDate;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getCollaborationName() {
		return collaborationName;
	}

	public void setCollaborationName(String collaborationName) {
		this.collaborationName = collaborationName;
	}

	public String getKnowledgeSpaceName() {
		return knowledgeSpaceName;
	}

	public void setKnowledgeSpaceName(String knowledgeSpaceName) {
		this.knowledgeSpaceName = knowledgeSpaceName;
	}

	public void setPattern(GJaxbPatternType pattern) {
		this.pattern = pattern;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public void setProcessQName(QName processQName) {
		this.processQName = processQName;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public GJaxbProcessStatusType getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(GJaxbProcessStatusType processStatus) {
		this.processStatus = processStatus;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getFault() {
		return fault;
	}

	public void setFault(String fault) {
		this.fault = fault;
	}

	public XMLGregorianCalendar getStartDate() {
		return startDate;
	}

	public void setStartDate(XMLGregorianCalendar startDate) {
		this.startDate = startDate;
	}

	public XMLGregorianCalendar getEndDate() {
		return endDate;
	}

	public void setEndDate(XMLGregorianCalendar endDate) {
		this.endDate = endDate;
	}
}
