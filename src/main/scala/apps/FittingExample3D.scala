/*
 * Fits a statistical 3D face mesh model to landmark positions on a synthetic target with
 * Metropolis-Hastings sampling over pose. main draws random shape coefficients and a fixed pose
 * and renders them into a target mesh. It then turns the target's landmark positions into Gaussian
 * point likelihoods. Random-walk proposals perturb the rotation angles and translation of a
 * FitParameters3D, starting from the mean shape at identity pose. CorrespondingPointEvaluator
 * scores each proposal by moving every landmark through its single-point marginal model, and the
 * best-scoring sample is kept by a logger.
 */
package apps

import java.io.{File, PrintStream}

import scalismo.common._
import scalismo.geometry._
import scalismo.io.{LandmarkIO, StatismoIO}
import scalismo.mesh.TriangleMesh
import scalismo.registration.{RotationTransform, TranslationTransform}
import scalismo.statisticalmodel.StatisticalMeshModel
import breeze.linalg.DenseVector
import scalismo.sampling._
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.PairEvaluator
import scalismo.sampling.loggers.{AcceptRejectLogger, BestSampleLogger, ChainStateLogger}
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.utils.Memoize

import scala.util.Random

object FittingExample3D {

  /**
   * Prints the elapsed seconds under msg and returns the block's value unchanged.
   */
  def time[@specialized A](msg: String, gcForce: Boolean = false)(f: => A): A = {
    val (v, elapsed) = timed(gcForce)(f)
    println(s"$msg: ${elapsed}s"); v
  }
  def timed[@specialized A](f: => A): (A, Double) = timed(false)(f)
  def timed[@specialized A](gcForce: Boolean)(f: => A): (A, Double) = {
    // Requests garbage collection up front so collector work from earlier allocations is less
    // likely to fall inside the measured interval.
    if (gcForce) { System.gc(); System.gc(); System.gc() }
    // nanoTime differences are divided by 1e9, so a block taking 2,500,000 ns reports 0.0025
    // seconds.
    val start = System.nanoTime(); val retVal = f; val stop = System.nanoTime(); (retVal, (stop - start) / 1e9)
  }

  case class FitParameters3D(shape: DenseVector[Double], scaling: Double, translation: Vector3D, roll: Double, yaw: Double, pitch: Double) {
    /**
     * Scala's compose applies the right-hand function first, so points are rotated and then
     * shifted by translation.
     */
    val rigidTransform: Point[_3D] => Point[_3D] = new TranslationTransform[_3D](translation) compose RotationTransform(pitch.toFloat, yaw.toFloat, roll.toFloat)
  }

  object FitParameters3D {
    /**
     * The empty shape vector must be replaced by one of length model.rank before instancing, as
     * main does for init.
     */
    val default = FitParameters3D(DenseVector.zeros[Double](0), 1.0, Vector(0, 0, 0), 0, 0, 0)
  }

  sealed trait Axis3D
  case object AxisX extends Axis3D
  case object AxisY extends Axis3D
  case object AxisZ extends Axis3D

  case class GaussianRotationProposal(axis: Axis3D, sdev: Double)(implicit rnd: Random) extends ProposalGenerator[FitParameters3D] with UnitTransition[FitParameters3D] {
    /**
     * Adds a zero-mean Gaussian step with deviation sdev to exactly one angle, chosen by axis, and
     * leaves every other field as it was.
     */
    override def propose(current: FitParameters3D): FitParameters3D = {
      val angle = rnd.nextGaussian() * sdev
      axis match {
        case AxisX => current.copy(pitch = current.pitch + angle)
        case AxisY => current.copy(yaw = current.yaw + angle)
        case AxisZ => current.copy(roll = current.roll + angle)
      }
    }
  }

  case class GaussianTranslationProposal(sdev: Vector3D)(implicit rnd: Random) extends ProposalGenerator[FitParameters3D] with UnitTransition[FitParameters3D] {

    /**
     * Each coordinate gets its own independent Gaussian step scaled by the matching component of
     * sdev.
     */
    override def propose(current: FitParameters3D): FitParameters3D = {
      val newTranslation = Vector3D(
        current.translation.x + rnd.nextGaussian().toFloat * sdev.x,
        current.translation.y + rnd.nextGaussian().toFloat * sdev.y,
        current.translation.z + rnd.nextGaussian().toFloat * sdev.z
      )
      current.copy(translation = newTranslation)
    }
  }

  case class GaussianShapeProposal(sdev: Double)(implicit rnd: Random) extends ProposalGenerator[FitParameters3D] with UnitTransition[FitParameters3D] {

    /**
     * Perturbs every shape coefficient with the same deviation; an empty coefficient vector comes
     * back unchanged.
     */
    override def propose(current: FitParameters3D): FitParameters3D = current.copy(shape = current.shape.map(c => c + rnd.nextGaussian() * sdev))
  }

  class ModelInstanceGenerator(model: StatisticalMeshModel) {

    // marginal model for a single point, cached per point id
    private val marginalModel = Memoize((p: PointId) => model.marginal(IndexedSeq(p)), 100)

    /**
     * Builds the full mesh for the shape coefficients, then moves every vertex with the rigid
     * transform.
     */
    def instance(p: FitParameters3D): TriangleMesh[_3D] = {
      val modelInstance = model.instance(p.shape)
      modelInstance.transform(p.rigidTransform)
    }

    def instanceAtPoint(p: FitParameters3D, id: PointId): Option[Point3D] = {
      val marg = time("marginal") {
        marginalModel(id)
      }
      // The marginal model holds only the requested point, so its single vertex is PointId(0)
      // whatever id was asked for.
      val point = marg.instance(p.shape).pointSet.point(PointId(0))
      Some(p.rigidTransform(point))
    }
  }

  case class IsotropicGaussianPointEvaluator[D <: Dim](sdev: Double)(implicit ndSpace: NDSpace[D]) extends PairEvaluator[Point[D]] {
    private val d = ndSpace.dimensionality

    /**
     * Log of the isotropic Gaussian density's constant factor; for d = 3 and sdev = 4 this is
     * about -2.757 - 4.159 = -6.916.
     */
    val normalizer = -0.5 * d * math.log(math.Pi * 2) - d * math.log(sdev)

    override def logValue(first: Point[D], second: Point[D]): Double = {
      val d2 = (second - first).norm2
      // Two points 4 apart give d2 = 16, so with sdev = 4 the result is -6.916 - 0.5 = -7.416.
      normalizer - 0.5 * d2 / sdev / sdev
    }
  }

  case class ConstantPointEvaluator[D <: Dim](value: Double) extends DistributionEvaluator[Point[D]] {
    override def logValue(sample: Point[D]): Double = value
  }

  case class CorrespondingPointEvaluator(
      pointIds: IndexedSeq[PointId],
      shapeGenerator: ModelInstanceGenerator,
      pointEvaluators: Map[PointId, DistributionEvaluator[Point[_3D]]]
  ) extends DistributionEvaluator[FitParameters3D] {

    /**
     * Returns the sum of per-landmark log likelihoods, 0 for an empty id list and counting a
     * repeated id twice. It throws if an id has no entry in pointEvaluators.
     */
    override def logValue(fp: FitParameters3D): Double = time("evaluator") {
      pointIds.iterator.map { lm =>
        val instancePoint = time("instance position") {
          shapeGenerator.instanceAtPoint(fp, lm).get
        }
        time("point evaluation") {
          pointEvaluators(lm).logValue(instancePoint)
        }
      }.sum
    }
  }

  class PrintLogger(output: PrintStream, prefix: String) extends AcceptRejectLogger[FitParameters3D] {
    /**
     * One counter serves both accept and reject, so the printed numbers count every proposal in
     * order.
     */
    private var counter = 0
    override def accept(current: FitParameters3D, sample: FitParameters3D, generator: ProposalGenerator[FitParameters3D], evaluator: DistributionEvaluator[FitParameters3D]): Unit = {
      // Evaluates the sample again to print its log value, so each logged step costs one more
      // evaluator call.
      output.println(s"$counter A ${evaluator.logValue(sample)}")
      counter += 1
    }
    override def reject(current: FitParameters3D, sample: FitParameters3D, generator: ProposalGenerator[FitParameters3D], evaluator: DistributionEvaluator[FitParameters3D]): Unit = {
      output.println(s"$counter R ${evaluator.logValue(sample)}")
      counter += 1
    }
    /**
     * The verbose logger starts its own counter at zero.
     */
    def verbose: VerbosePrintLogger = new VerbosePrintLogger(output, prefix)
  }
  object PrintLogger {
    def apply(output: PrintStream = Console.out, prefix: String = "") = new PrintLogger(output, prefix)
  }

  class VerbosePrintLogger(output: PrintStream, prefix: String) extends AcceptRejectLogger[FitParameters3D] {
    private var counter = 0
    override def accept(current: FitParameters3D, sample: FitParameters3D, generator: ProposalGenerator[FitParameters3D], evaluator: DistributionEvaluator[FitParameters3D]): Unit = {
      // Appends the generator and evaluator toString output to the plain format.
      output.println(s"$counter A ${evaluator.logValue(sample)} $generator $evaluator")
      counter += 1
    }
    override def reject(current: FitParameters3D, sample: FitParameters3D, generator: ProposalGenerator[FitParameters3D], evaluator: DistributionEvaluator[FitParameters3D]): Unit = {
      output.println(s"$counter R ${evaluator.logValue(sample)} $generator $evaluator")
      counter += 1
    }
  }

  def main(args: Array[String]): Unit = {

    scalismo.initialize()

    val model = StatismoIO.readStatismoMeshModel(new File(args.lift(0).getOrElse("/export/faces/model/model2009/public-mm1/model2009-publicmm1-bfm.h5")), "/shape").get
    val shapeGenerator = new ModelInstanceGenerator(model)

    val modelLm = LandmarkIO.readLandmarksJson[_3D](new File(args.lift(1).getOrElse("/home/jdoe/experiments/generic-model-bfmMean/lm4foralignment.json"))).get.toIndexedSeq
    // Each landmark is snapped to the nearest reference-mesh vertex, so fitting works with vertex
    // ids rather than free points.
    val modelLmId = modelLm.map(p => model.referenceMesh.pointSet.findClosestPoint(p.point).id)

    // The target shape uses standard-normal coefficients from breeze; the seeded Random below is
    // used only through the implicit parameter of the proposals.
    val targetShapeCoeffs = DenseVector.rand(model.rank, breeze.stats.distributions.Rand.gaussian)
    val targetParameters = FitParameters3D(targetShapeCoeffs, 1.0, Vector3D(200, 150, 50), 0.75, 0.5, 0.25)

    val target = shapeGenerator.instance(targetParameters)
    val targetLm = modelLmId.map(id => target.pointSet.point(id))

    val seed = 1024L
    implicit val rnd = new Random(seed)

    // Zero coefficients give the model's mean shape, and zero angles and translation give an
    // unmoved pose.
    val init = FitParameters3D.default.copy(shape = DenseVector.zeros[Double](model.rank))

    val yawProposal = GaussianRotationProposal(AxisY, 0.010)
    val pitchProposal = GaussianRotationProposal(AxisX, 0.100)
    val rollProposal = GaussianRotationProposal(AxisZ, 0.100)

    // Mixture weights 0.6, 0.3 and 0.1 make yaw steps the most frequent, and the yaw steps are the
    // smallest at 0.010.
    val rotationProposal = MixtureProposal(0.6 *: yawProposal + 0.3 *: pitchProposal + 0.1 *: rollProposal)

    val translationProposal = GaussianTranslationProposal(Vector(10, 10, 10))
    val poseProposal = MixtureProposal(rotationProposal + translationProposal)

    val pointEval = IsotropicGaussianPointEvaluator[_3D](4.0)
    // Each landmark id maps to a Gaussian evaluator built around that vertex's position on the
    // target mesh.
    val targetLmDistributions = modelLmId.map(id => (id, pointEval.toDistributionEvaluator(target.pointSet.point(id)))).toMap
    val lmEval = CorrespondingPointEvaluator(modelLmId, shapeGenerator, targetLmDistributions)

    val poseUILogger = new ChainStateLogger[FitParameters3D] {
      // Builds the mesh for each state it receives, which with subSampled(100) below happens for
      // every hundredth state.
      override def logState(sample: FitParameters3D): Unit = {
        shapeGenerator.instance(sample)
      }
    }

    val bestLogger = BestSampleLogger[FitParameters3D](lmEval)
    val printLogger = PrintLogger()

    // printLogger receives every accept or reject decision, while the combined chain loggers see
    // chain states.
    val poseFitter = MetropolisHastings(poseProposal, lmEval, printLogger).loggedWith(bestLogger :+ poseUILogger.subSampled(100))

    val poseGenerator = poseFitter.iterator(init)
    // The iterator is lazy; toIndexedSeq forces the 1000 steps that drive all loggers.
    poseGenerator.take(1000).toIndexedSeq

    // Holds the highest lmEval score seen over the run.
    val pose = bestLogger.currentBestSample()
    val bestFit = shapeGenerator.instance(pose.get)
  }

}
