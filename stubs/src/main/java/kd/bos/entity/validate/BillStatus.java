// Stand-in for the platform's BillStatus: a bill's statuses, saved (A), submitted (B) and audited (C).
package kd.bos.entity.validate;

public enum BillStatus {
	A, B, C
}
