/*
 * Holds the filter parameters of a message log search as bean properties with getters and setters.
 * It also turns the free-form md string into key/value pairs through the static parseMetadata. The
 * list fields and range fields are read and written only through their accessors.
 */
package fi.valnotia.basics.spring.log.model;

import fi.valnotia.basics.spring.util.RangeI;
import fi.valnotia.basics.spring.util.RangeT;
import fi.valnotia.basics.spring.util.filter.IntFilterValue;
import fi.valnotia.basics.spring.util.filter.StringFilterValue;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageLogQuery {
	@Parameter(description = "App version")
	private List<StringFilterValue> v;
	@Parameter(description = "App server")
	private List<StringFilterValue> srv;
	@Parameter(description = "Message type")
	private List<StringFilterValue> m;
	@Parameter(description = "Protocol")
	private List<StringFilterValue> p;
	@Parameter(description = "StartTime")
	private RangeT s = new RangeT();
	@Parameter(description = "Duration Ms")
	private RangeI d = new RangeI();
	@Parameter(description = "Status code")
	private List<StringFilterValue> c;
	@Parameter(description = "Message chain ID")
	private List<IntFilterValue> mci;
	@Parameter(description = "Requesting system name")
	private List<StringFilterValue> rqsn;
	@Parameter(description = "Responding system name")
	private List<StringFilterValue> rpsn;
	@Parameter(description = "Request size")
	private RangeI rqs = new RangeI();
	@Parameter(description = "Response size")
	private RangeI rps = new RangeI();
	@Parameter(description = "Metadata")
	private String md;

	public List<StringFilterValue> getV() {
		return v;
	}

	public void setV(List<StringFilterValue> v) {
		this.v = v;
	}

	public List<StringFilterValue> getSrv() {
		return srv;
	}

	public void setSrv(List<StringFilterValue> srv) {
		this.srv = srv;
	}

	public List<StringFilterValue> getM() {
		return m;
	}

	public void setM(List<StringFilterValue> m) {
		this.m = m;
	}

	public List<StringFilterValue> getP() {
		return p;
	}

	public void setP(List<StringFilterValue> p) {
		this.p = p;
	}

	public RangeT getS() {
		return s;
	}

	public void setS(RangeT s) {
		this.s = s;
	}

	public RangeI getD() {
		return d;
	}

	public void setD(RangeI d) {
		this.d = d;
	}

	public List<StringFilterValue> getC() {
		return c;
	}

	public void setC(List<StringFilterValue> c) {
		this.c = c;
	}

	public List<IntFilterValue> getMci() {
		return mci;
	}

	public void setMci(List<IntFilterValue> mci) {
		this.mci = mci;
	}

	public List<StringFilterValue> getRqsn() {
		return rqsn;
	}

	public void setRqsn(List<StringFilterValue> rqsn) {
		this.rqsn = rqsn;
	}

	public List<StringFilterValue> getRpsn() {
		return rpsn;
	}

	public void setRpsn(List<StringFilterValue> rpsn) {
		this.rpsn = rpsn;
	}

	public RangeI getRqs() {
		return rqs;
	}

	public void setRqs(RangeI rqs) {
		this.rqs = rqs;
	}

	public RangeI getRps() {
		return rps;
	}

	public void setRps(RangeI rps) {
		this.rps = rps;
	}

	public String getMd() {
		return md;
	}

	public void setMd(String md) {
		this.md = md;
	}

	/**
	 * Builds a new map from md on each call; nothing is cached, so the result always reflects the
	 * latest setMd.
	 */
	public Map<String, String> getMetadata() {
		return parseMetadata(md);
	}

	/**
	 * The metadata filter of a query's md parameter, as described at getMetadata; MessageQuery
	 * parses its md the same way.
	 */
	public static Map<String, String> parseMetadata(String md) {
		// A null md gives an immutable empty map, while any non-null input gives a mutable
		// LinkedHashMap, so callers cannot count on being able to modify the result.
		if (md == null) {
			return Map.of();
		}
		// LinkedHashMap keeps pairs in input order; a repeated key keeps its first position but
		// takes the last value, so "a=1,a=2" gives {a=2}.
		Map<String, String> results = new LinkedHashMap<>();
		for (String filter : md.split(",")) {
			// The limit of 2 splits only at the first '=', so "q=x=y" gives key "q" and value
			// "x=y"; an entry with no '=' yields a single part.
			String parts[] = filter.split("=", 2);
			// Entries without '=' are dropped silently, and both sides are trimmed: " env = prod ,
			// flag" yields just {env=prod}.
			if (parts.length == 2) {
				results.put(parts[0].trim(), parts[1].trim());
			}
		}
		return results;
	}

	@Override
	public String toString() {
		// Lists only the non-null fields among v, m, p, s, d, c, mci, rqs and rps; srv, rqsn, rpsn
		// and md never appear in the text.
		return "ListParams ["
				+ (v != null ? "appVersion=" + v + ", " : "")
				+ (m != null ? "messageType=" + m + ", " : "")
				+ (p != null ? "protocol=" + p + ", " : "")
				+ (s != null ? "startTime=" + s + ", " : "")
				+ (d != null ? "duration=" + d + ", " : "")
				+ (c != null ? "statusCode=" + c + ", " : "")
				+ (mci != null ? "messageChainId=" + mci + ", " : "")
				+ (rqs != null ? "requestSize=" + rqs + ", " : "")
				+ (rps != null ? "responseSize=" + rps : "")
				+ "]";
	}
}
