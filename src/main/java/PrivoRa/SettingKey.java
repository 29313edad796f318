package PrivoRa;

/**
 * The names of the connector settings.
 */
public enum SettingKey {
	PseudoColumns, SourceDatetimeStringFormat
}
