/*
 * Callers set the six PI inputs, call execute, then read the five PO outputs through the getters.
 * One adapter holds the state of its last call.
 */
package nl.quarara.util.license;

import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;

import java.math.BigDecimal;

import nl.quarara.util.AS400Enhanced;

/**
 * Adapter of the IBM i licence program LCI006: one program call with its eleven parameters,
 * the inputs converted before the call and the outputs after it.
 */
public class Lci006Adapter
{
	protected AS400Enhanced	as400;

	/**
	 * The PI fields are filled only by the setters and the PO fields only by a successful execute.
	 * After a failed run, the PO fields keep the values from the previous call.
	 */
	protected String		PIPKID, PISTCD, PIUSER, PIACT, POFOUT, POFTCD, POMODS;
	protected BigDecimal	PISLT1, PISLT2, POVDAT, POAANT;

	public Lci006Adapter(AS400Enhanced as400) {
		this.as400 = as400;
	}

	public boolean execute() throws Exception {
		// Array position is the parameter position. Entries 0 to 5 are inputs and 6 to 10 are
		// outputs. Text lengths are in characters and packed lengths in digits.
		AS400DataType[] types = { new AS400Text(10, as400), new AS400Text(1, as400), new AS400Text(10, as400),
				new AS400Text(1, as400), new AS400PackedDecimal(15, 0), new AS400PackedDecimal(15, 0),
				new AS400Text(80, as400), new AS400Text(2, as400), new AS400Text(300, as400),
				new AS400PackedDecimal(8, 0), new AS400PackedDecimal(5, 0) };
		// The order must match the first six entries of types, since index i pairs inputs[i] with
		// types[i].
		Object[] inputs = { PIPKID, PISTCD, PIUSER, PIACT, PISLT1, PISLT2 };
		ProgramParameter[] parameters = new ProgramParameter[types.length];
		for (int i = 0; i < types.length; i++) {
			if(i < inputs.length) {
				parameters[i] = new ProgramParameter(types[i].toBytes(inputs[i]));
			} else {
				// Output slots get an empty buffer of the converted size. For example, packed 8,0
				// takes 5 bytes and packed 15,0 takes 8 bytes.
				parameters[i] = new ProgramParameter(types[i].getByteLength());
			}
		}
		// %LIBL% makes the host find LCI006 through the job's library list rather than a fixed
		// library.
		ProgramCall program = new ProgramCall(as400, "/QSYS.LIB/%LIBL%.LIB/LCI006.PGM", parameters);
		if(!program.run()) {
			return false;
		}
		// Each cast follows the type at that index: AS400Text yields String and AS400PackedDecimal
		// yields BigDecimal.
		POFOUT = (String)types[6].toObject(parameters[6].getOutputData());
		POFTCD = (String)types[7].toObject(parameters[7].getOutputData());
		POMODS = (String)types[8].toObject(parameters[8].getOutputData());
		POVDAT = (BigDecimal)types[9].toObject(parameters[9].getOutputData());
		POAANT = (BigDecimal)types[10].toObject(parameters[10].getOutputData());
		return true;
	}

	public void setPIPKID(String pipkid) {
		PIPKID = pipkid;
	}

	public void setPISTCD(String pistcd) {
		PISTCD = pistcd;
	}

	public void setPIUSER(String piuser) {
		PIUSER = piuser;
	}

	public void setPIACT(String piact) {
		PIACT = piact;
	}

	public void setPISLT1(BigDecimal pislt1) {
		PISLT1 = pislt1;
	}

	public void setPISLT2(BigDecimal pislt2) {
		PISLT2 = pislt2;
	}

	public String getPOFOUT() {
		return POFOUT;
	}

	public String getPOFTCD() {
		return POFTCD;
	}

	public String getPOMODS() {
		return POMODS;
	}

	public BigDecimal getPOVDAT() {
		return POVDAT;
	}

	public BigDecimal getPOAANT() {
		return POAANT;
	}
}
