/*
 * Models each queued local mutation as a sealed, serializable variant whose SerialName tag
 * (create, update, delete, status, appearance) lets polymorphic decoding pick the right class.
 */
package app.cybetra.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A locally-queued mutation held in the outbox.
 */
@Serializable
public sealed interface OutboxOp {
    /** Id the op targets; [APPEARANCE_TARGET] for [SetAppearance]. */
    public val targetId: String

    /**
     * The attachments default lets entries encoded without that field decode as having no
     * attachments.
     */
    @Serializable
    @SerialName("create")
    public data class Create(
        override val targetId: String,
        val body: String,
        val createdAt: Long,
        val attachments: List<Attachment> = emptyList(),
    ) : OutboxOp

    /**
     * Unlike Create, Update carries only the target and a body, with no timestamp or attachments.
     */
    @Serializable
    @SerialName("update")
    public data class Update(
        override val targetId: String,
        val body: String,
    ) : OutboxOp

    @Serializable
    @SerialName("delete")
    public data class Delete(
        override val targetId: String,
    ) : OutboxOp

    @Serializable
    @SerialName("status")
    public data class SetStatus(
        override val targetId: String,
        val status: String,
    ) : OutboxOp

    @Serializable
    @SerialName("appearance")
    public data class SetAppearance(val appearance: Appearance) : OutboxOp {
        /**
         * A getter with no backing field is not serialized, so every SetAppearance reports the
         * same fixed target rather than storing one.
         */
        override val targetId: String get() = APPEARANCE_TARGET
    }

    public companion object {
        /**
         * Fixed target id used by [SetAppearance] entries.
         */
        public const val APPEARANCE_TARGET: String = "~appearance"
    }
}
