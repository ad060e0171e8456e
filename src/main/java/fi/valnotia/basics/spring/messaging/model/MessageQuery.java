/*
 * Holds the search parameters for messages as a bean with getters and setters, so a request binds
 * each parameter to the field of the same name. The ranges start as empty objects, while the
 * state, list filters and metadata string start as null. getMetadata passes the raw md text to the
 * MessageLogQuery parser.
 */
package fi.valnotia.basics.spring.messaging.model;

import fi.valnotia.basics.spring.log.model.MessageLogQuery;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.util.RangeD;
import fi.valnotia.basics.spring.util.RangeI;
import fi.valnotia.basics.spring.util.filter.IntFilterValue;
import fi.valnotia.basics.spring.util.filter.StringFilterValue;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;
import java.util.Map;

/**
 * Query parameters for searching messages; the short field names are the request parameter names.
 * The creation and update times are epoch milliseconds.
 */
public class MessageQuery {
	/**
	 * Null by default, the same as every list filter and md.
	 */
	@Parameter(description = "State")
	private Message.MessageState s;
	@Parameter(description = "Message chain ID")
	private List<IntFilterValue> mci;
	/**
	 * Starts as a new RangeD, so the getter is not null unless setCt is given null; the same holds
	 * for lut and fc.
	 */
	@Parameter(description = "Creation time, epoch ms")
	private RangeD ct = new RangeD();
	@Parameter(description = "Last updated time, epoch ms")
	private RangeD lut = new RangeD();
	/**
	 * Uses RangeI, the integer counterpart of the time ranges.
	 */
	@Parameter(description = "Fail count")
	private RangeI fc = new RangeI();
	@Parameter(description = "Message group ID")
	private List<StringFilterValue> mgi;
	@Parameter(description = "Priority")
	private List<IntFilterValue> p;
	/**
	 * Kept as raw text; only getMetadata turns it into a map, on each call.
	 */
	@Parameter(description = "Metadata")
	private String md;

	public Message.MessageState getS() {
		return s;
	}

	public void setS(Message.MessageState s) {
		this.s = s;
	}

	public List<IntFilterValue> getMci() {
		return mci;
	}

	public void setMci(List<IntFilterValue> mci) {
		this.mci = mci;
	}

	public RangeD getCt() {
		return ct;
	}

	public void setCt(RangeD ct) {
		this.ct = ct;
	}

	public RangeD getLut() {
		return lut;
	}

	public void setLut(RangeD lut) {
		this.lut = lut;
	}

	public RangeI getFc() {
		return fc;
	}

	public void setFc(RangeI fc) {
		this.fc = fc;
	}

	public List<StringFilterValue> getMgi() {
		return mgi;
	}

	public void setMgi(List<StringFilterValue> mgi) {
		this.mgi = mgi;
	}

	public List<IntFilterValue> getP() {
		return p;
	}

	public void setP(List<IntFilterValue> p) {
		this.p = p;
	}

	public String getMd() {
		return md;
	}

	public void setMd(String md) {
		this.md = md;
	}

	/**
	 * Parses md as comma-separated key=value pairs, as MessageLogQuery does.
	 */
	public Map<String, String> getMetadata() {
		// The parsing lives in MessageLogQuery, so both query types read md the same way.
		return MessageLogQuery.parseMetadata(md);
	}
}
