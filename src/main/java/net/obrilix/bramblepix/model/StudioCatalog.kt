/*
 * Holds the editor's fixed preset data in one singleton: bundled sample photos, solid, gradient
 * and photo backdrops, gradient overlays, colour-filter matrices, export sizes and text colours.
 * Every list is read-only and built once, when the object is first touched, so all callers share
 * the same instances. Preset ids are unique within their own list but not across lists, since
 * "botanical" names both a sample and a filter. Each filter matrix keeps its alpha row as the
 * identity, so no filter changes transparency.
 */
package net.obrilix.bramblepix.model

import net.obrilix.bramblepix.R

object StudioCatalog {

    /**
     * Each entry links its id and display text to a bundled drawable through the generated R id,
     * so a sample cannot exist without its image resource compiled into the app.
     */
    val samples = listOf(
        StudioSample(
            id = "botanical",
            title = "Botanical Vase",
            subtitle = "Fine leaves & handles",
            resId = R.drawable.img_sample_botanical_1795401103662,
        ),
        StudioSample(
            id = "corgi",
            title = "Studio Corgi",
            subtitle = "Fur edges & smart crop",
            resId = R.drawable.img_sample_corgi_1795401104333,
        ),
    )

    /**
     * Pairs of display name and packed ARGB colour, all fully opaque. Hex literals above
     * 0x7FFFFFFF are Long in Kotlin, so .toInt() keeps the same 32 bits as a negative Int; for
     * example, 0xFFFFFFFF becomes -1.
     */
    val solidBackdropColors = listOf(
        Pair("Pure White", 0xFFFFFFFF.toInt()),
        Pair("Warm Linen", 0xFFFAF6EE.toInt()),
        Pair("Soft Sage", 0xFFDCECE2.toInt()),
        Pair("Eucalyptus", 0xFFC5DDD0.toInt()),
        Pair("Honey Cream", 0xFFFAF0D4.toInt()),
        Pair("Blush Clay", 0xFFF3DDD3.toInt()),
        Pair("Bramble Mist", 0xFFF1E0EC.toInt()),
        Pair("Woodland Moss", 0xFF203727.toInt()),
        Pair("Deep Bramble", 0xFF3E1E36.toInt()),
        Pair("Terracotta", 0xFFB8643B.toInt()),
        Pair("Forest Slate", 0xFF1F2B26.toInt()),
        Pair("Sky Studio", 0xFFD2E6F2.toInt()),
    )

    /**
     * Every preset has three colour stops. The linear presets give angleDegrees, here ranging from
     * 45 to 160, while the two radial presets leave the angle out and set isRadial instead.
     */
    val backdropGradients = listOf(
        GradientPreset(
            id = "sage_morning",
            name = "Sage Mist",
            colors = listOf(0xFFE7F3EB.toInt(), 0xFFA5CEB7.toInt(), 0xFF34624B.toInt()),
            angleDegrees = 145f,
        ),
        GradientPreset(
            id = "bramble_dusk",
            name = "Bramble",
            colors = listOf(0xFF47213E.toInt(), 0xFF7D436D.toInt(), 0xFFE8C5DC.toInt()),
            angleDegrees = 135f,
        ),
        GradientPreset(
            id = "warm_apricot",
            name = "Terracotta",
            colors = listOf(0xFFFCF2E3.toInt(), 0xFFF0B792.toInt(), 0xFFB8643B.toInt()),
            angleDegrees = 130f,
        ),
        GradientPreset(
            id = "botanical_prism",
            name = "Meadow",
            colors = listOf(0xFF1F3D2E.toInt(), 0xFF497D63.toInt(), 0xFFDFE6BA.toInt()),
            angleDegrees = 125f,
        ),
        GradientPreset(
            id = "studio_spotlight",
            name = "Parchment",
            colors = listOf(0xFFFFFCF7.toInt(), 0xFFECE2D0.toInt(), 0xFFC8BAA2.toInt()),
            isRadial = true,
        ),
        GradientPreset(
            id = "forest_velvet",
            name = "Deep Moss",
            colors = listOf(0xFF273E31.toInt(), 0xFF182920.toInt(), 0xFF0E1712.toInt()),
            isRadial = true,
        ),
        GradientPreset(
            id = "golden_bloom",
            name = "Golden Hour",
            colors = listOf(0xFFFFE5A8.toInt(), 0xFFF0A27A.toInt(), 0xFF7E425D.toInt()),
            angleDegrees = 45f,
        ),
        GradientPreset(
            id = "nordic_ice",
            name = "Morning Dew",
            colors = listOf(0xFFEDF5F5.toInt(), 0xFFB0D0D3.toInt(), 0xFF537B80.toInt()),
            angleDegrees = 160f,
        ),
    )
    /**
     * Each entry pairs a name with a drawable resource id rather than a colour, so it is not
     * interchangeable with a solidBackdropColors entry even though both are Pair<String, Int>.
     */
    val photoBackdrops = listOf(
        Pair("Sunlit Garden", R.drawable.img_backdrop_studio_garden_1795401103621),
    )
    /**
     * Arguments are positional: id, name, stops, then angle and opacity. The "none" entry has
     * fully transparent stops and opacity 0f as the neutral first choice. Small literals such as
     * 0x00000000 fit in Int and need no .toInt(). Sun Leak fades from an opaque stop to the same
     * RGB with zero alpha. Vignette runs from transparent to a translucent dark stop, is radial
     * and has the highest opacity, 0.55.
     */
    val gradientOverlays = listOf(
        GradientOverlay("none", "None", listOf(0x00000000, 0x00000000), opacity = 0f),
        GradientOverlay("golden_leak", "Sun Leak", listOf(0xFFFFBE76.toInt(), 0x00FFBE76), 45f, 0.34f),
        GradientOverlay("sage_tint", "Botanical", listOf(0xFF2F5D46.toInt(), 0xFFD4ECDC.toInt()), 155f, 0.25f),
        GradientOverlay("bramble_wash", "Berry Wash", listOf(0xFF6B365C.toInt(), 0xFFE8B4D4.toInt()), 135f, 0.26f),
        GradientOverlay("honey_haze", "Warm Haze", listOf(0xFFD68B59.toInt(), 0xFFFFE9C6.toInt()), 120f, 0.24f),
        GradientOverlay("studio_vignette", "Vignette", listOf(0x00000000, 0xCC161E18.toInt()), opacity = 0.55f, isRadial = true),
    )

    // 4x5 colour matrices, one row per output channel.
    val filterPresets = listOf(
        FilterPreset(
            "original", "Original", floatArrayOf(
                1f, 0f, 0f, 0f, 0f, // R
                0f, 1f, 0f, 0f, 0f, // G
                0f, 0f, 1f, 0f, 0f, // B
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "botanical", "Botanical", floatArrayOf(
                0.96f, 0.04f, 0.00f, 0f, 2f, // R
                0.00f, 1.10f, 0.03f, 0f, 6f, // G
                0.00f, 0.04f, 0.96f, 0f, 2f, // B
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "golden_hour", "Golden", floatArrayOf(
                1.16f, 0.05f, 0.00f, 0f, 10f,
                0.02f, 1.05f, 0.00f, 0f, 4f,
                0.00f, 0.00f, 0.86f, 0f, -6f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "bramble_film", "Bramble", floatArrayOf(
                1.08f, 0.02f, 0.04f, 0f, 6f,
                0.01f, 0.96f, 0.03f, 0f, 2f,
                0.05f, 0.02f, 1.08f, 0f, 9f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "studio_crisp", "Crisp", floatArrayOf(
                1.12f, 0.00f, 0.00f, 0f, -8f,
                0.00f, 1.12f, 0.00f, 0f, -8f,
                0.00f, 0.00f, 1.14f, 0f, -6f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "vintage", "Warm Film", floatArrayOf(
                1.08f, 0.10f, 0.02f, 0f, 14f,
                0.05f, 0.98f, 0.02f, 0f, 10f,
                0.00f, 0.06f, 0.82f, 0f, 16f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "velour_bw", "Velour B&W", floatArrayOf(
                0.34f, 0.58f, 0.16f, 0f, -10f, // luminance blend
                0.34f, 0.58f, 0.16f, 0f, -10f,
                0.34f, 0.58f, 0.16f, 0f, -10f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "nordic", "Dew", floatArrayOf(
                0.92f, 0.00f, 0.05f, 0f, 4f,
                0.00f, 1.01f, 0.04f, 0f, 6f,
                0.04f, 0.06f, 1.11f, 0f, 11f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "matte", "Matte", floatArrayOf(
                0.90f, 0.00f, 0.00f, 0f, 22f,
                0.00f, 0.90f, 0.00f, 0f, 20f,
                0.00f, 0.00f, 0.92f, 0f, 24f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
        FilterPreset(
            "vivid", "Vivid", floatArrayOf(
                1.24f, -0.10f, -0.05f, 0f, -4f,
                -0.08f, 1.24f, -0.08f, 0f, -4f,
                -0.05f, -0.10f, 1.24f, 0f, -4f,
                0.00f, 0.00f, 0.00f, 1f, 0f,
            ),
        ),
    )

    /**
     * Fields are id, name, ratio label, width and height. The ratio label is a hand-written
     * string, not derived from the sizes, so it must be edited together with them. For example,
     * 1080 by 1350 reduces to 4:5, while 1200 by 630 is about 1.905 and is labelled 1.9:1.
     */
    val resizePresets = listOf(
        ResizePreset("ig_sq", "Square Post", "1:1", 1080, 1080),
        ResizePreset("ig_port", "Portrait Post", "4:5", 1080, 1350),
        ResizePreset("story", "Story / Reel", "9:16", 1080, 1920),
        ResizePreset("fhd", "Full HD", "16:9", 1920, 1080),
        ResizePreset("web_card", "Web Banner", "1.9:1", 1200, 630),
        ResizePreset("avatar", "Avatar", "1:1", 512, 512),
    )

    /**
     * The first entry equals TextLayer's default textColorArgb, and index 1 of textPillColors
     * equals its default backgroundColorArgb, so a new layer starts on one of these swatches.
     * Changing either default without these lists breaks that match. The pill colours are
     * translucent, and index 0 of that list is null.
     */
    val textColors: List<Int> = listOf(
        0xFFFFFCF7.toInt(),
        0xFF24201A.toInt(),
        0xFFF3E2C6.toInt(),
        0xFFEAC27A.toInt(),
        0xFFD98762.toInt(),
        0xFF9CD4B6.toInt(),
        0xFFE3A8D1.toInt(),
        0xFF2F5D46.toInt(),
    )

    // A null entry means no background pill.
    val textPillColors: List<Int?> = listOf(
        null,
        0xCC1E3529.toInt(),
        0xCC24201A.toInt(),
        0xEBFAF6EE.toInt(),
        0xCC6B365C.toInt(),
        0xCCB5623A.toInt(),
    )
}
