/*
 * Stand-in version adapter, not a real one: TextFieldCalculator over the stand-in game's text
 * fields. While enabled, a field whose value ends with "=" has the arithmetic before it (digits,
 * + - * / ^ %, parentheses, the longest such tail with a digit) replaced by its value, evaluated
 * with exp4j; text that does not evaluate stays as typed.
 */
package standin.adapter;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.ExpressionBuilder;
import neutron.spi.port.TextFieldCalculator;
import standin.game.Hooks;

final class CalculatorPort extends Port implements TextFieldCalculator {
    private static final Pattern TAIL = Pattern.compile("[0-9.+\\-*/^%() ]*[0-9][0-9.+\\-*/^%() ]*=$");
    private boolean enabled;
    private final Hooks fields = new Hooks() {
        @Override
        public String edited(String value) {
            Matcher tail = TAIL.matcher(value);
            if (!tail.find()) return value;
            String expression = value.substring(tail.start(), value.length() - 1).trim();
            try {
                String result = new BigDecimal(new ExpressionBuilder(expression).build().evaluate())
                        .round(new java.math.MathContext(12)).stripTrailingZeros().toPlainString();
                say(expression + " = " + result);
                return value.substring(0, tail.start()) + (value.charAt(tail.start()) == ' ' ? " " : "") + result;
            } catch (RuntimeException notArithmetic) {
                return value;
            }
        }
    };

    CalculatorPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        mc.hooks.remove(fields);
        if (enabled) mc.hooks.add(fields);
        say(enabled ? "on" : "off");
    }
}
