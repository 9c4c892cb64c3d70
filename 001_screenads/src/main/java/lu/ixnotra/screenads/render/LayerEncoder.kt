package lu.ixnotra.screenads.render

/** Surface d'encodage : délègue à LayerCodec (JPEG ou PNG selon le rôle). */
object LayerEncoder {
    /**
     * Bytes and MIME type both follow the role, so they always agree.
     */
    fun encode(layer: RenderedLayer): ByteArray = LayerCodec.encode(layer)

    fun mimeOf(layer: RenderedLayer): String = LayerCodec.mimeOf(layer)
}
