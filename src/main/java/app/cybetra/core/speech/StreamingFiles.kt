package app.cybetra.core.speech

/** Where the streaming model lives and the SHA-256 digest expected for each file.
 *  URLs are pinned to fixed commits rather than a branch. */
object StreamingFiles {
    /**
     * Directory name for the streaming files; it matches the release named in the zipformer repo
     * URL.
     */
    const val FOLDER = "zipformer-en-2023-06-26"

    /** Pinned commits of the two model repos. */
    private const val ZIPFORMER =
        "https://huggingface.co/csukuangfj/sherpa-onnx-streaming-zipformer-en-2023-06-26" +
            "/resolve/672fbf1b30579d6585301139bb363f42a0ad4a24"
    private const val PUNCTUATION =
        "https://huggingface.co/brady-pplx/sherpa-onnx-online-punct-en-2024-08-06" +
            "/resolve/29a49a07620ef067e6fa40580da620c11db07b83"

    /**
     * Shared suffix of the three recognizer files, e.g. the encoder URL ends in
     * encoder-epoch-99-avg-1-chunk-16-left-128.int8.onnx.
     */
    private const val CHUNK = "epoch-99-avg-1-chunk-16-left-128.int8.onnx"

    /** Final on-disk names of the streaming recognizer's files. */
    const val ENCODER = "encoder.int8.onnx"
    const val DECODER = "decoder.int8.onnx"
    const val JOINER = "joiner.int8.onnx"
    const val TOKENS = "tokens.txt"

    /** Final on-disk names for the punctuation model. */
    const val PUNCT_MODEL = "punct.int8.onnx"
    const val PUNCT_VOCAB = "punct-bpe.vocab"

    /**
     * name is the file's final on-disk name, bytes its expected size, and sha256 the lowercase hex
     * digest it is expected to match.
     */
    class File(val name: String, val url: String, val bytes: Long, val sha256: String)

    val all = listOf(
        File(ENCODER, "$ZIPFORMER/encoder-$CHUNK", 71_083_163L,
            "563fde436d16cf7607cf408cd6b30909819d03162652ef389c2450ced3f45ac1"),
        File(DECODER, "$ZIPFORMER/decoder-$CHUNK", 1_307_236L,
            "98da299f471e38bb4e1a8df579b8cc9122d6039576a77e357b3c60f17dd83b02"),
        File(JOINER, "$ZIPFORMER/joiner-$CHUNK", 259_335L,
            "d944208d660d67c8d72cd2acaeac971fa5ceb8c80e76c1968148846fedd6e297"),
        File(TOKENS, "$ZIPFORMER/tokens.txt", 5_048L,
            "49e3c2646595fd907228b3c6787069658f67b17377c60aeb8619c4551b2316fb"),
        // Punctuation model and its BPE vocab.
        File(PUNCT_MODEL, "$PUNCTUATION/model.int8.onnx", 7_490_500L,
            "9d611f445fe4a46186080fe161be6059d87d72eb88d3a8cb00c1a06e83a6067e"),
        File(PUNCT_VOCAB, "$PUNCTUATION/bpe.vocab", 149_430L,
            "e118b7ad88c54db562517df49e1cffd4836d166c34fb190fd311d7f34eb238f5"),
    )

    /**
     * Sum of the six sizes: 80,294,712 bytes. Computed once from all, so any file added there is
     * counted here.
     */
    val totalBytes = all.sumOf { it.bytes }
}
