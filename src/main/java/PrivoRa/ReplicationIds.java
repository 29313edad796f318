/*
 * Static helpers that read the AppId and InstanceId connection properties, hash a key into a
 * stable id, and join the three into a record id.
 */
package PrivoRa;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The ids of replicated status rows, and the text a query is keyed by.
 */
final class ReplicationIds {
	private ReplicationIds() {
	}

	/** The connection property AppId, "OracleEloqua" when unset. */
	static String getAppId(Connection c) {
		String v = c.getProperty("AppId");
		return v == null ? "OracleEloqua" : v;
	}

	/** The connection property InstanceId, "" when unset. */
	static String getInstanceId(Connection c) {
		String v = c.getProperty("InstanceId");
		return v == null ? "" : v;
	}

	/** A name-based UUID of the key. */
	static String toReplicateId(String key) {
		// The same key gives the same type 3 UUID on every run, so one query text always maps to
		// one id.
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}

	static String buildRecordId(String replicateId, String appId, String instanceId) {
		// App "A", instance "" and id "u" give "A::u"; an unset instance leaves the middle part
		// empty.
		return appId + ":" + instanceId + ":" + replicateId;
	}

	static QueryStatement toStatement(SelectQuery q) {
		return new QueryStatement(q);
	}

	static String statementToString(QueryStatement s) {
		return s.toSql();
	}
}
