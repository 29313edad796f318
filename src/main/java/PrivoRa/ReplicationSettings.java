package PrivoRa;

/**
 * The replication run's settings, handed to a status table that keeps them.
 */
public class ReplicationSettings {
}
