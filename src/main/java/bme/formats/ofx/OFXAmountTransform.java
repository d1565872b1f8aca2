package bme.formats.ofx;

import java.math.BigDecimal;

import org.simpleframework.xml.transform.Transform;

/**
 * OFX amounts: read with a point or a comma before the fraction, written as plain decimals
 * (never in exponent form).
 */
class OFXAmountTransform implements Transform<Double> {

	@Override
	public Double read(String value) throws Exception {
		return Double.valueOf(value.trim().replace(',', '.'));
	}

	@Override
	public String write(Double value) throws Exception {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

}
