/*
 * Holds a fixed lookup table from resource file names to 64-character hexadecimal hash strings.
 * The table sits in one internal singleton object, so every caller in the module reads the same
 * instance. Kotlin creates that instance on first access, and nothing in the object changes the
 * table afterwards.
 */
package com.microblink.blinkcard.core.resources

/**
 * Maps the names of resource files used by the SDK to their hashes.
 */
internal object ResourceManifest {
    /**
     * The table is built with mapOf, so callers see it as a read-only Map. Keys must match a file
     * name exactly, including its extension, and a name that is not listed makes get return null.
     * If a name were listed twice, the later pair would replace the earlier one.
     */
    internal val resources = mapOf(
        "Model_9f6734be0f5c1e4f3c6c621f4a72db8241feaf7c8705dc68a9cc07a7b634ee85.rtttl" to "6d3e35b3d4199e245c65ccb3203ff129b30f8e1929d4b6abd8b9d8f1516170a3",
        "bin-database_1.0.zzip" to "8a98b39c8805daa97a149e06d09dbaadc304c219bc8098bedab8467dbf34aef1",
        "Model_b9263312a9b623d1a3b75b643ccdcbc36aae52c278d721443468147c50e44583.rtttl" to "540b6322403728ba219aa6bb1229e1bbdff61e66c621a59560b8a1a45d1cc636",
        "Model_5065f3a3bc1c2fece482ee66e9275fc198b9be239547e08b6086c59f347ca72f.rtttl" to "7306aa94a786f0420bc891d6e200822f2a0036d6afeba1ac1c60f8049cafb3e2",
        "Model_1118d9d674e23996f70c6416b2bf5a6ce6ef24a6ad2c92f0ddd1e198e5f05305.rtttl" to "2dd4590bad1bd7b8b29df15b13481b55ba13cac858e8ce9d2c23f407b68aa339",
        "Model_349432d66ef2b216155673b634f7d5c47795bed35719b954f726b5f0856740f3.rtttl" to "752a0a77b4399556c45a42326463382cb3e156e8b19bba3ff0a47eab3b44785a",
        "Model_abb3e9795585a24a9bbd1dd41ec97daa2e1d7d42087aacd981411fd8b26bf493.rtttl" to "307ade2a73a408f9736994987a736c306fcae4b511314134c60f4ad8cb5c4188",
        "Model_c99d9c4b96e424a1b5a17758060a8116912f78d14318e471e0606709227b9497.rtttl" to "1e30c58296eeb0bcd161ed2d882111feefb6d2b8c8a055734cb71865ab943940",
        "Model_830c13896f96c1cb6d5cad725f44e6aae470f8672d640d20b3272ed4bb839699.rtttl" to "cf0bb376bd382f3b147643f34412016d95fe79e7adbba39fce27e36b0dea5228",
        "Model_cc1fab8df49d9a21de6c7b76ccf0dac40b17fcfb7073cc520eca073cbf8e33e9.rtttl" to "f82fc36418153d6dd5cce03fa67cafb6853decf4376fc86dd30d455c2c61ba21",
        "Model_3b11c3ffacbbf390b932fb9a7024f1a0016f66281ea8c790f8b5903374ad89c2.rtttl" to "b4d598a0f368c1accbf2d0b5342517035c25fe4197570f69990ba48f8c02a67c",
        "Model_f132d1bd7614b1274fafb8a41ec6c047b84b2a43654ae2da5ddd78a2765601c6.rtttl" to "5ab89e2c10967d6e15ee36559b2ff642b7e373f80b9d5dbdcea8c6e15655b310",
    )
}
