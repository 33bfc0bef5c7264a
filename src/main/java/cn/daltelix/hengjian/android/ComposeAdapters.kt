/*
 * Lets code that passes an explicit Composer and integer masks call ordinary Material 3 and
 * foundation composables. Each adapter reads the default mask with given and uses the library
 * default for every parameter whose bit is set. It then calls the real composable through
 * Composer.compose, which casts the composable block to its (Composer, Int) function type and
 * invokes it with the caller's composer and a changed mask of 0. The callers' changed masks are
 * accepted but never read, so skipping decisions rest with the called composable. Mask bit
 * positions follow each adapter's parameter order, starting at 0.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

// Adapters for the hand-expanded Compose code (ImprovementCardContent, ApplyButtonLabel,
// ImprovementStatusItem, ChatMessageItemContent). Those files call composables in their compiled
// form: explicit composer, changed masks and a default mask (bit i set = parameter i not given).
// Each adapter re-enters composition by running a composable block with the caller's composer.

/** Casts through a type parameter, so no function-arity check runs (a direct cast would throw). */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.asComposable(): T = this as T

/** Runs [block] in the caller's composition, as the compiled code would call it. */
internal fun <T> Composer.compose(block: @Composable () -> T): T =
    block.asComposable<(Composer, Int) -> T>()(this, 0)

/**
 * True when bit [parameter] of the default mask is clear, meaning the caller supplied that
 * argument; the infix and binds tighter than ==. Example: a mask of 6 (binary 110) gives given(0)
 * true, given(1) false and given(2) false, so modifier and color would fall back to their
 * defaults.
 */
private fun Int.given(parameter: Int): Boolean = this and (1 shl parameter) == 0

/** MaterialTheme.typography read through the composer, for code outside a composable. */
internal val Composer.typography: Typography
    get() = compose { MaterialTheme.typography }

/**
 * Parameter positions run text 0, modifier 1, color 2, and so on up to style 16, matching the
 * shifts used below. Color, font size, letter spacing, line height and overflow arrive as Any and
 * are cast only when their bit says they were given, so an absent one is never cast.
 */
internal fun Text(
    text: String,
    modifier: Modifier?,
    color: Any,
    fontSize: Any,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    fontFamily: FontFamily?,
    letterSpacing: Any,
    textDecoration: TextDecoration?,
    textAlign: TextAlign?,
    lineHeight: Any,
    overflow: Any,
    softWrap: Boolean,
    maxLines: Int,
    minLines: Int,
    onTextLayout: ((TextLayoutResult) -> Unit)?,
    style: TextStyle?,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    @Suppress("UNUSED_PARAMETER") changed1: Int,
    default: Int,
) {
    composer.compose {
        // A given null modifier or style still falls back to Modifier and LocalTextStyle.current
        // through the elvis operator, while the nullable font, decoration, alignment and
        // layout-callback arguments pass a given null straight through.
        androidx.compose.material3.Text(
            text = text,
            modifier = modifier.takeIf { default.given(1) } ?: Modifier,
            color = if (default.given(2)) color as Color else Color.Unspecified,
            fontSize = if (default.given(3)) fontSize as TextUnit else TextUnit.Unspecified,
            fontStyle = fontStyle.takeIf { default.given(4) },
            fontWeight = fontWeight.takeIf { default.given(5) },
            fontFamily = fontFamily.takeIf { default.given(6) },
            letterSpacing = if (default.given(7)) letterSpacing as TextUnit else TextUnit.Unspecified,
            textDecoration = textDecoration.takeIf { default.given(8) },
            textAlign = textAlign.takeIf { default.given(9) },
            lineHeight = if (default.given(10)) lineHeight as TextUnit else TextUnit.Unspecified,
            overflow = if (default.given(11)) overflow as TextOverflow else TextOverflow.Clip,
            softWrap = if (default.given(12)) softWrap else true,
            maxLines = if (default.given(13)) maxLines else Int.MAX_VALUE,
            minLines = if (default.given(14)) minLines else 1,
            onTextLayout = onTextLayout.takeIf { default.given(15) },
            style = style.takeIf { default.given(16) } ?: LocalTextStyle.current,
        )
    }
}

internal fun Button(
    onClick: () -> Unit,
    modifier: Modifier?,
    enabled: Boolean,
    shape: Shape?,
    colors: ButtonColors?,
    elevation: ButtonElevation?,
    border: BorderStroke?,
    contentPadding: PaddingValues?,
    interactionSource: MutableInteractionSource?,
    content: Any,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    default: Int,
) {
    composer.compose {
        // Enabled is resolved first; a missing argument means true, the Material default.
        val isEnabled = if (default.given(2)) enabled else true
        // Unlike shape and colors, a given null elevation is passed on as null rather than
        // replaced by buttonElevation(), because that line tests only the mask; content is cast to
        // the row-scoped slot the library expects.
        androidx.compose.material3.Button(
            onClick = onClick,
            modifier = modifier.takeIf { default.given(1) } ?: Modifier,
            enabled = isEnabled,
            shape = shape.takeIf { default.given(3) } ?: ButtonDefaults.shape,
            colors = colors.takeIf { default.given(4) } ?: ButtonDefaults.buttonColors(),
            elevation = if (default.given(5)) elevation else ButtonDefaults.buttonElevation(),
            border = border.takeIf { default.given(6) },
            contentPadding = contentPadding.takeIf { default.given(7) } ?: ButtonDefaults.ContentPadding,
            interactionSource = interactionSource.takeIf { default.given(8) },
            content = content.asComposable(),
        )
    }
}

internal fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier?,
    enabled: Boolean,
    shape: Shape?,
    colors: ButtonColors?,
    elevation: ButtonElevation?,
    border: BorderStroke?,
    contentPadding: PaddingValues?,
    interactionSource: MutableInteractionSource?,
    content: Any,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    default: Int,
) {
    composer.compose {
        // The resolved enabled flag is computed before the call because the default border depends
        // on it: outlinedButtonBorder(isEnabled) gives the disabled look when enabled is false.
        val isEnabled = if (default.given(2)) enabled else true
        // Here an omitted elevation becomes null and the border is the mask-tested one, so a given
        // null border draws no outline while an omitted border draws the outlined default.
        androidx.compose.material3.OutlinedButton(
            onClick = onClick,
            modifier = modifier.takeIf { default.given(1) } ?: Modifier,
            enabled = isEnabled,
            shape = shape.takeIf { default.given(3) } ?: ButtonDefaults.outlinedShape,
            colors = colors.takeIf { default.given(4) } ?: ButtonDefaults.outlinedButtonColors(),
            elevation = elevation.takeIf { default.given(5) },
            border = if (default.given(6)) border else ButtonDefaults.outlinedButtonBorder(isEnabled),
            contentPadding = contentPadding.takeIf { default.given(7) } ?: ButtonDefaults.ContentPadding,
            interactionSource = interactionSource.takeIf { default.given(8) },
            content = content.asComposable(),
        )
    }
}

/**
 * Delegates to the runtime's rememberComposableLambda inside the caller's composition, where the
 * runtime remembers the lambda for this key and updates its block.
 */
internal fun rememberComposableLambda(
    key: Int,
    tracked: Boolean,
    block: Any,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
): ComposableLambda = composer.compose {
    androidx.compose.runtime.internal.rememberComposableLambda(key, tracked, block)
}

/**
 * Returns the foundation layout's measure policy for a Column with these settings, obtained inside
 * the caller's composition.
 */
internal fun columnMeasurePolicy(
    verticalArrangement: Arrangement.Vertical,
    horizontalAlignment: Alignment.Horizontal,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
): MeasurePolicy = composer.compose {
    androidx.compose.foundation.layout.columnMeasurePolicy(verticalArrangement, horizontalAlignment)
}

/**
 * Row counterpart of columnMeasurePolicy, with the arrangement and alignment axes swapped.
 */
internal fun rowMeasurePolicy(
    horizontalArrangement: Arrangement.Horizontal,
    verticalAlignment: Alignment.Vertical,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
): MeasurePolicy = composer.compose {
    androidx.compose.foundation.layout.rowMeasurePolicy(horizontalArrangement, verticalAlignment)
}

/** The compiled form of MessageCard(message, actions), called by ChatMessageItemContent. */
@JvmName("MessageCardCompiled")
internal fun MessageCard(
    message: HengjianMessage,
    actions: HengjianViewModel,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
) {
    // Overload resolution picks the two-parameter MessageCard composable, so this adapter never
    // calls itself.
    composer.compose { MessageCard(message, actions) }
}
