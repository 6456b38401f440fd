/*
 * Stores a batch that has already been sent as an ORMLite row in the SentBatch table. fromJSON
 * builds one from a server record inside a database block, so it can link the batch to an existing
 * Organization by name, and updateFromJSON later refreshes only the delivery counts and status.
 * The fromNewBatch overloads build a partial record from a SendData draft, filling only the
 * message id, priority name and times. Identity and hashing depend only on the server id.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Model class for Batch data
 */
@DatabaseTable(tableName = "SentBatch")
public class SentBatch implements Serializable, PLFilter.PLFilterable {

	/**
	 * The server id is the primary key, stored in the "_id" column.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private Integer id;
	@DatabaseField
	private String name;
	@DatabaseField
	private Integer messageID;
	@DatabaseField
	private String sender;
	@DatabaseField(dataType = DataType.DATE_TIME)
	private DateTime expire;
	@DatabaseField(dataType = DataType.DATE_TIME)
	private DateTime start;
	@DatabaseField
	private Boolean active;
	@DatabaseField
	private Boolean deleted;
	@DatabaseField
	private Integer deliveredCount;
	@DatabaseField
	private Integer attemptedCount;
	@DatabaseField
	private Integer totalCount;
	@DatabaseField
	private String priority;
	@DatabaseField
	private String refID;
	@DatabaseField
	private Integer creatorAccountID;
	@DatabaseField
	private String category;
	/**
	 * Stored as a foreign key; auto-refresh loads the full Organization whenever a batch is read
	 * from the database.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Organization organization;
	/**
	 * The two lists are stored as serialised blobs rather than in separate tables.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> languages;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> deliveryMethods;
	/**
	 * These two fields have no DatabaseField annotation, so they are not saved; on a batch read
	 * from the database they hold false and null until set again from JSON.
	 */
	private boolean activeConnect;
	private DateTimeZone timeZone;

	public void updateFromJSON(JSONObject jb) {
		// Update counts and status from JSON
		deliveredCount = jb.optInt("deliveredCount");
		// Keys missing from the JSON reset the counts to 0 and the flags to false instead of
		// keeping the old values.
		attemptedCount = jb.optInt("attemptedCount");
		active = jb.optBoolean("active");
		deleted = jb.optBoolean("deleted");
		activeConnect = jb.optBoolean("activeConnect");
	}

	/**
	 * Create a batch object from JSON
	 *
	 * @param jb Batch data
	 * @return SentBatch object
	 */
	public static SentBatch fromJSON(final JSONObject jb) {

		// The record is built inside DatabaseUtil.executeBlock so that the Organization DAO can be
		// used, and the block's result is returned as is.
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<SentBatch>() {
			@Nullable
			@Override
			public SentBatch databaseTransaction(@NonNull Data db) throws SQLException {
				final Dao<Organization, Integer> orgs = db.getOrganizations();

				SentBatch b = new SentBatch();
				// Name, sender and priority become empty strings when missing and the numbers
				// become 0; refID, category, languages and deliveryMethods are not filled from
				// JSON.
				b.id = jb.optInt("id");
				b.name = jb.optString("name");
				b.sender = jb.optString("sender");
				b.messageID = jb.optInt("messageID");
				b.totalCount = jb.optInt("totalMessages");
				b.deliveredCount = jb.optInt("deliveredCount");
				b.attemptedCount = jb.optInt("attemptedCount");
				b.timeZone = DateTimeZone.forID(jb.optString("timezoneID"));
				// Both times are parsed with the pattern "yyyy-MM-dd H:mm:ss Z" in the batch's own
				// timezone.
				b.start = DateUtil.parseDateTime(jb.optString("startDateTime"), "yyyy-MM-dd H:mm:ss Z", b.timeZone);
				b.expire = DateUtil.parseDateTime(jb.optString("expireDateTime"), "yyyy-MM-dd H:mm:ss Z", b.timeZone);
				b.active = jb.optBoolean("active");
				b.deleted = jb.optBoolean("deleted");
				b.priority = jb.optString("priority");
				b.creatorAccountID = jb.optInt("creatorAccountID");
				b.activeConnect = jb.optBoolean("activeConnect");

				// Organizations are matched by name and the first match is used; with none, a new
				// Organization is created holding only the name and is not saved here.
				List<Organization> matchingOrgs = orgs.queryForEq("name", jb.optString("organization"));
				if (!matchingOrgs.isEmpty()) {
					b.organization = matchingOrgs.get(0);
				}
				else {
					b.organization = new Organization();
					b.organization.setName(jb.optString("organization"));
				}

				return b;
			}
		});
	}

	@SuppressWarnings("unused")
	public static SentBatch fromNewBatch(SendData nb, Message message) {
		SentBatch sb = new SentBatch();
		sb.messageID = message.getId();
		// The priority name comes from the draft's priority id and is null when that id has no
		// entry in the priority options.
		sb.priority = nb.getPriorityName();
		// getStartDateTime gives the current time when the draft's start is already past, so the
		// stored start never lies in the past at creation.
		sb.start = nb.getStartDateTime();
		sb.expire = nb.getEndDateTime();

		return sb;
	}

	@SuppressWarnings("unused")
	public static SentBatch fromNewBatch(SendData nb, Integer messageID) {
		// Same as the other overload, but takes the message id directly instead of reading it from
		// a Message.
		SentBatch sb = new SentBatch();
		sb.messageID = messageID;
		sb.priority = nb.getPriorityName();
		sb.start = nb.getStartDateTime();
		sb.expire = nb.getEndDateTime();

		return sb;
	}

	@Override
	public boolean equals(Object o) {
		// Equality depends only on id; a batch without an id, such as a new one, equals only itself.
		return o == this || ((o instanceof SentBatch) && id != null && id.equals(((SentBatch) o).id));
	}

	@Override
	public int hashCode() {
		// Like equals, the hash depends only on id.
		return id == null ? 0 : id * 123;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Integer getAttemptedCount() {
		return attemptedCount;
	}

	public void setAttemptedCount(Integer attemptedCount) {
		this.attemptedCount = attemptedCount;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getDeliveredCount() {
		return deliveredCount;
	}

	public void setDeliveredCount(Integer deliveredCount) {
		this.deliveredCount = deliveredCount;
	}

	public ArrayList<String> getDeliveryMethods() {
		return deliveryMethods;
	}

	public void setDeliveryMethods(ArrayList<String> deliveryMethods) {
		this.deliveryMethods = deliveryMethods;
	}

	public DateTime getExpire() {
		return expire;
	}

	public void setExpire(DateTime expire) {
		this.expire = expire;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ArrayList<String> getLanguages() {
		return languages;
	}

	public void setLanguages(ArrayList<String> languages) {
		this.languages = languages;
	}

	public Integer getMessageID() {
		return messageID;
	}

	public void setMessageID(Integer messageID) {
		this.messageID = messageID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public DateTime getStart() {
		return start;
	}

	public void setStart(DateTime start) {
		this.start = start;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public String getRefID() {
		return refID;
	}

	public void setRefID(String refID) {
		this.refID = refID;
	}

	public Integer getCreatorAccountID() {
		return creatorAccountID;
	}

	public void setCreatorAccountID(@SuppressWarnings("SameParameterValue") Integer creatorAccountID) {
		this.creatorAccountID = creatorAccountID;
	}

	@Override
	public String getFilterString() {
		// Filtering through PLFilter matches on the batch name only.
		return name;
	}

	public boolean isActiveConnect() {
		// Only set by fromJSON and updateFromJSON, since the field is not stored in the database.
		return activeConnect;
	}

	public DateTimeZone getTimeZone() {
		// Only fromJSON sets this; batches built by fromNewBatch or loaded from the database
		// return null.
		return timeZone;
	}
}
