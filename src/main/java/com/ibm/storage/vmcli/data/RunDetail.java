/*
 * Holds one run_details row, a tagged value produced by a run, referring to its run and tag type
 * by id. The Run and TagType objects can be attached afterwards. The id can be replaced once the
 * row has been inserted.
 */
package com.ibm.storage.vmcli.data;

/**
 * One tagged output line of a run (row of run_details): its tag type and value.
 */
public class RunDetail {

	private long id;

	private long runId;

	private long tagTypeId;

	private String value;

	/**
	 * The constructor keeps only ids, so run and tagType stay null until a caller attaches them
	 * with the setters.
	 */
	private Run run = null;

	private TagType tagType = null;

	public RunDetail(long id, long runId, long tagTypeId, String value) {
		this.id = id;
		this.runId = runId;
		this.tagTypeId = tagTypeId;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	/**
	 * Used to store the generated id after insertion.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public long getRunId() {
		return runId;
	}

	public long getTagTypeId() {
		return tagTypeId;
	}

	public String getValue() {
		return value;
	}

	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public TagType getTagType() {
		return tagType;
	}

	public void setTagType(TagType tagType) {
		this.tagType = tagType;
	}
}
